package com.zalmevik.health.zzywb.network;

/**
 * An answer RetrofitClient has read: an {@link EntityResponse} when a class to parse into was
 * given, a {@link JsonResponse} when none was.
 */
public interface IParseResponse<T> {
}
