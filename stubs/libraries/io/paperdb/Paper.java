/*
 * Stand-in for Paper (io.paperdb), which no registry here serves: a small working replacement.
 * Each book is a folder under the app's files folder (getFilesDir()/<book>/), each key one file in
 * it; Kryo serializes the values (see Book).
 */
package io.paperdb;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Paper {

    private static final String DEFAULT_BOOK = "default";

    private static volatile File filesDir;
    private static final Map<String, Book> books = new ConcurrentHashMap<>();

    /** A new files folder (a new app instance) drops the books of the old one. */
    public static synchronized void init(Context context) {
        File dir = context.getApplicationContext().getFilesDir();
        if (!dir.equals(filesDir)) {
            books.clear();
            filesDir = dir;
        }
    }

    public static Book book() {
        return book(DEFAULT_BOOK);
    }

    /** One Book object per name, so callers may synchronize on it. */
    public static Book book(String name) {
        if (filesDir == null) {
            throw new PaperDbException("Paper.init(context) was not called");
        }
        return books.computeIfAbsent(name, n -> new Book(new File(filesDir, n)));
    }
}
