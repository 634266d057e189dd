/*
 * Turns the engine's JSON result string into gender and age classes. It walks every segment under
 * each "rlt" entry. A segment with genderType sets gender; otherwise a segment with age sets age.
 * Later segments overwrite earlier ones, and a field stays -1 when nothing sets it.
 */
package iflytek.voice.iir;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class IIRResult {
	public static final int IIR_GENDER_UNKNOWN = -1;
	public static final int IIR_GENDER_MALE = 0;
	public static final int IIR_GENDER_FEMALE = 1;
	public static final int IIR_AGE_UNKNOWN = -1;
	public static final int IIR_AGE_CHILD = 0;
	public static final int IIR_AGE_YOUNG = 1;
	public static final int IIR_AGE_ELDER = 2;
	public int gender = IIR_GENDER_UNKNOWN;
	public int age = IIR_AGE_UNKNOWN;

	/**
	 * Builds a fresh result, so the instance it is called on is not changed. An empty string
	 * returns both fields unknown, and any parse exception stops the walk while keeping the fields
	 * already set.
	 */
	public IIRResult getResult(String szResut) {
		IIRResult result = new IIRResult();
		try {
			if (szResut.length() > 0) {
				JSONArray data = null;

				JSONObject jsonResult = new JSONObject(szResut);
				data = jsonResult.optJSONArray("rlt");
				for (int i = 0; i < data.length(); i++) {
					JSONObject mdata = data.getJSONObject(i);
					if (mdata.has("segment")) {
						JSONArray segmentData = mdata.optJSONArray("segment");
						for (int j = 0; j < segmentData.length(); j++) {
							JSONObject segment = segmentData.getJSONObject(j);
							if (segment.has("genderType")) {
								if (segment.has("male_score")
										&& segment.has("female_score")) {
									try {
										double male_score = segment
												.getDouble("male_score");
										double female_score = segment
												.getDouble("female_score");
										// Ties go to female: male 0.4 and female 0.4 give 1.
										result.gender = male_score > female_score ? IIR_GENDER_MALE
												: IIR_GENDER_FEMALE;

										Log.d("TAG", "rlt1212121:" + result.gender);
									} catch (Exception e) {
										// When the scores are present but not numeric, the
										// engine's own genderType integer is used instead.
										result.gender = segment
												.getInt("genderType");
									}
								} else {
									result.gender = segment
											.getInt("genderType");
								}
							} else if (segment.has("age")) {
								if (segment.has("children_score")
										&& segment.has("young_middle_score")
										&& segment.has("old_score")) {
									try {
										double children_score = segment
												.getDouble("children_score");
										double young_middle_score = segment
												.getDouble("young_middle_score");

										double old_score = segment
												.getDouble("old_score");

										int nAge;
										// Picks the largest score, with ties between child and
										// young going to young and ties involving old going to
										// elder; for example, children 0.3, young 0.2 and old 0.5
										// give elder.
										if (children_score > young_middle_score) {
											if (children_score > old_score) {
												nAge = IIR_AGE_CHILD;
											} else {
												nAge = IIR_AGE_ELDER;
											}
										} else {
											if (young_middle_score > old_score) {
												nAge = IIR_AGE_YOUNG;
											} else {
												nAge = IIR_AGE_ELDER;
											}
										}
										result.age = nAge;

										Log.d("TAG", "rlt1212121 age:" + result.age);
									} catch (Exception e) {
										// When the scores are present but unreadable, the engine's
										// own age integer is used instead.
										result.age = segment.getInt("age");
									}
								} else {
									result.age = segment.getInt("age");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d("TAG", "Exception:" + e.toString());
		}
		return result;
	}
}
