/*
 * Searches the first classpath directory for the package and loads each listed file as a class by
 * name, returning the one equal to the RealmObject's class; returns null on no match or on any
 * exception.
 */
package com.example.webviewlib.component;

import io.realm.RealmObject;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;

public class RealmCompont extends BaseCompont {
    public static Class getClassByPackage(String packageName,RealmObject realmObject) {
        try {
            Enumeration<URL> resources = RealmCompont.class.getClassLoader().getResources(packageName.replaceAll("\\.", "/"));
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                File path = new File(resource.getFile());
                Class cls[] = new Class[path.list().length];
                for (int i = 0; i < cls.length; i++) {
                    // A file named "Foo.class" is loaded as packageName + ".Foo"; the directory is
                    // listed again for each index.
                    cls[i] = Class.forName(packageName + "." + path.list()[i].replaceAll("\\.class", ""));
                   if (realmObject.getClass().equals(cls[i])){
                       return cls[i];
                   }
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
