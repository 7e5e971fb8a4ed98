/*
 * Stand-in for Paper (io.paperdb): one book, a folder holding one file per key. Values are written
 * with Kryo (class and object), so any class works, registered or not, with or without a no-arg
 * constructor.
 */
package io.paperdb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Book {

    private static final String TMP_SUFFIX = ".tmp";

    private final File dir;
    private final Kryo kryo = new Kryo();

    Book(File dir) {
        this.dir = dir;
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        kryo.setClassLoader(Book.class.getClassLoader());
    }

    /** Writes the value to a temporary file first, so a failed write leaves the old value. */
    public synchronized <T> Book write(String key, T value) {
        dir.mkdirs();
        File tmp = new File(dir, key + TMP_SUFFIX);
        try (Output out = new Output(new FileOutputStream(tmp))) {
            kryo.writeClassAndObject(out, value);
        } catch (Exception e) {
            tmp.delete();
            throw new PaperDbException("could not write key " + key + " in " + dir, e);
        }
        if (!tmp.renameTo(new File(dir, key))) {
            throw new PaperDbException("could not write key " + key + " in " + dir);
        }
        return this;
    }

    public <T> T read(String key) {
        return read(key, null);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T read(String key, T defaultValue) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return defaultValue;
        }
        try (Input in = new Input(new FileInputStream(file))) {
            return (T) kryo.readClassAndObject(in);
        } catch (Exception e) {
            throw new PaperDbException("could not read key " + key + " in " + dir, e);
        }
    }

    public synchronized boolean contains(String key) {
        return new File(dir, key).exists();
    }

    public synchronized void delete(String key) {
        new File(dir, key).delete();
    }

    public synchronized List<String> getAllKeys() {
        List<String> keys = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (!name.endsWith(TMP_SUFFIX)) keys.add(name);
            }
        }
        return keys;
    }
}
