/*
 * Stands in for ARouter's ClassUtils lookup during Robolectric runs. Given a package name, it asks
 * the test class loader for every location of that package's directory. It then collects the class
 * names found directly inside each location, whether the location is a jar or a folder.
 */
package com.tallatix.android.host;

import android.content.Context;

import com.alibaba.android.arouter.utils.ClassUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The host's part of ARouter's start: on a device it lists the route classes in the app's dex files; here they
 * are listed from the class path.
 */
@Implements(value = ClassUtils.class, isInAndroidSdk = false)
public class RouteScanShadow {

    @Implementation
    public static Set<String> getFileNameByPackageName(Context context, String packageName) throws Exception {
        Set<String> names = new HashSet<>();
        // Class loader resources are named with slashes, so com.x.routes becomes com/x/routes.
        String dir = packageName.replace('.', '/');
        // getResources gives one URL per class path entry that holds the directory, so routes
        // split across several jars or folders are all gathered, and the set drops repeats.
        Enumeration<URL> urls = RouteScanShadow.class.getClassLoader().getResources(dir);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String n = e.nextElement().getName();
                    // Only direct children pass: com/x/routes/A.class is kept, while
                    // com/x/routes/sub/B.class fails because a slash follows the package prefix.
                    if (n.startsWith(dir + "/") && n.endsWith(".class") && n.indexOf('/', dir.length() + 1) < 0) {
                        // Strips the six characters of ".class" and turns the path into a class
                        // name, so com/x/routes/A.class becomes com.x.routes.A.
                        names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                    }
                }
            } else {
                // A folder on the class path; list returns null when the path is not a readable
                // directory, and that case counts as empty, while subfolders are never entered.
                String[] files = new File(url.toURI()).list();
                for (String n : files == null ? new String[0] : files) {
                    if (n.endsWith(".class")) {
                        names.add(packageName + "." + n.substring(0, n.length() - 6));
                    }
                }
            }
        }
        return names;
    }
}
