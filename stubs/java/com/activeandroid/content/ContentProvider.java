// Replacement for the ActiveAndroid ORM, not served by the registry: the content provider that the
// manifest declares so that ActiveAndroid is initialised when the app's process starts, before any
// activity queries a model. It opens the default database (AA_DB_NAME meta-data, else
// "Application.db") with a table for each @Table model of the app's package, found on its class path.
package com.activeandroid.content;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.Model;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;

public class ContentProvider extends android.content.ContentProvider {
    private static final byte[] TABLE_ANNOTATION = "Lcom/activeandroid/annotation/Table;".getBytes(StandardCharsets.US_ASCII);

    @Override
    public boolean onCreate() {
        String databaseName = "Application.db";
        try {
            // Only AA_DB_NAME is read here, while the library also reads meta-data such as
            // AA_DB_VERSION and AA_MODELS.
            ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("AA_DB_NAME") != null) {
                databaseName = info.metaData.getString("AA_DB_NAME");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Configuration.Builder builder = new Configuration.Builder(getContext()).setDatabaseName(databaseName);
        try {
            ClassLoader loader = getContext().getClassLoader();
            String packagePath = getContext().getPackageName().replace('.', '/');
            // Models are found here only in class-path folders reached by file URLs, while the
            // library scans the app's dex files.
            Enumeration<URL> roots = loader.getResources(packagePath);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    addModels(builder, loader, new File(root.toURI()), packagePath.replace('/', '.'));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot find the models", e);
        }
        ActiveAndroid.initialize(builder.create(), false);
        return true;
    }

    /** Adds the classes under the folder that carry @Table, reading each class file before loading it. */
    @SuppressWarnings("unchecked")
    private static void addModels(Configuration.Builder builder, ClassLoader loader, File folder, String packageName)
            throws IOException, ClassNotFoundException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                addModels(builder, loader, file, packageName + "." + name);
            } else if (name.endsWith(".class") && contains(Files.readAllBytes(file.toPath()), TABLE_ANNOTATION)) {
                Class<?> type = Class.forName(packageName + "." + name.substring(0, name.length() - 6), false, loader);
                if (Model.class.isAssignableFrom(type)) {
                    builder.addModelClasses((Class<? extends Model>) type);
                }
            }
        }
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This stub always returns null, while the library's provider queries the model table
        // named by the URI and handles inserts, updates and deletes in the same way.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
