/*
 * Keeps key/value attributes of a properties file in memory, rereads the file every two minutes,
 * and rewrites the whole file after each add, update or delete. Each attribute is stored as up to
 * three properties named key._attr_value, key._attr_encoding and key._attr_renewable; reload()
 * parses them into Attribute objects and swaps in a new map, while set() changes the map and then
 * writes every attribute back out. An attribute has a latest value and an effective value, and
 * get() returns the effective one, which follows changes only when the attribute is renewable.
 * Registered notifiers hear of value changes to renewable attributes from both paths. All map
 * access goes through this object's lock; reads take a shared file lock and writes an exclusive
 * one.
 */
package com.raltarex.uaconfig.impl;

import com.raltarex.uaconfig.spi.CryptoUtils;
import com.raltarex.uaconfig.spi.IConfig;
import com.raltarex.uaconfig.spi.INotifier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

// In the file, the value of an attribute having encoding E is stored as E.encode(value).
public final class FileBasedConfig implements IConfig
{

    /**
     * Per-key state; the key is only checked by the assertion and is not stored, since the map
     * already holds it.
     */
    private static final class Attribute
    {
        private final Encoding m_encoding;

        private volatile	String	m_value; // latest value, non-encoded
        /**
         * Differs from m_value only for a non-renewable attribute, which keeps the effective value
         * it had when first seen; after add() with renewable false it stays null.
         */
        private volatile	String	m_effectiveValue; // value returned by get(), non-encoded

        private final boolean m_renewable;

        private Attribute(final String key, boolean renewable, Encoding encoding)
        {
            assert (key != null);

            m_encoding = encoding;
            this.m_renewable = renewable;
        }
    }

    private enum Operation
    {
        ADD, UPDATE, DELETE
    };

    /**
     * When true, set() and the read and register methods throw m_failureCause rather than use the
     * map or file.
     */
    private final boolean m_failed; // if construction failed, then this is the whole object's state
    private final IllegalStateException m_failureCause;

    /**
     * Replaced as a whole by each successful reload (with a Hashtable), and changed in place by
     * set().
     */
    private Map<String, Attribute> m_map = new HashMap<String, Attribute>(); // Guarded by this lock.
    private final File m_file;

    /**
     * Single thread that runs the periodic reload; stopped by shutDown().
     */
    private final ScheduledExecutorService m_scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Notifiers are only appended, and are called while this object's lock is held, from set() or
     * reload().
     */
    private final List<INotifier> m_notifiers = new ArrayList<INotifier>();

    // Loads configuration from specified file into memory.
    public FileBasedConfig(String configFile)
    {
        // try to reach file
        boolean failed = false;
        File file = null;
        IllegalStateException exception = null;

        try
        {
            // init() both loads the file and schedules reloads; if it throws, m_file stays null,
            // and set() checks m_failed before it would use the file.
            init(configFile);
            file = new File(configFile);
        }
        catch (IllegalStateException e)
        {
            exception = e;
            failed = true;
        }

        m_file = file;
        m_failed = failed;
        m_failureCause = exception;
    }

    private void init(String configFile) throws IllegalStateException
    {
        if (null == configFile) // do not check for emptiness as File() verifies that
        {
            throw new IllegalStateException("Configuration file is not specified.");
        }
        // A missing file is created empty, so the first reload finds zero attributes instead of
        // failing to open it.
        final File file = new File(configFile);
        if (!file.exists())
        {
            try
            {
                file.createNewFile(); // according to specs, this operation is atomic
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        // Runs on the caller's thread, so the attributes are readable as soon as the constructor
        // returns.
        reload(file); // initial load

        // schedule reloads
        m_scheduler.scheduleWithFixedDelay(new Runnable() {
            // First run two minutes after construction, then two minutes after each run ends.
            @Override
            public void run()
            {
                reload(file);
            }
        }, 2, 2, TimeUnit.MINUTES);
    }

    // Tries to reload configuration; invokes notifiers if needed.
    private synchronized void reload(File file)
    {
        // following structures will become map contents if loaded successfully
        Map<String, Attribute> newMap = new Hashtable<String, Attribute>();	// used at first to load file then means new map itself

        // Both stay null until acquired, so the finally block releases and closes only what was
        // opened.
        FileInputStream fis = null;
        FileLock lock = null;

        try
        {
            fis = new FileInputStream(file);
            // Shared lock over the whole file, matching the exclusive lock set() takes before
            // truncating and rewriting it.
            lock = fis.getChannel().lock(0, Long.MAX_VALUE, true);
            // Read as UTF-8, the same charset set() writes with.
            final Reader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            final Properties properties = new Properties();
            properties.load(reader);

            String rawValue, rawEncoding, key;
            Enumeration<?> e = properties.propertyNames();
            while (e.hasMoreElements())
            {
                key = (String) e.nextElement();
                // Example: com.raltarex.a._attr_value gives the prefix com.raltarex.a; properties
                // without ._attr_ are ignored.
                final int i = key.lastIndexOf("._attr_");
                if (i != -1) // is attribute name
                {
                    final String prefixKey = key.substring(0, i);

                    if (newMap.containsKey(prefixKey)) // attribute already loaded from another of its properties
                        continue;

                    // A missing value property reads as null, which decode() turns into an empty
                    // string.
                    rawValue = properties.getProperty(prefixKey + "._attr_value");
                    // Without an encoding property the attribute is NONE; the name is upper-cased,
                    // so the file may write none, plain or encrypt.
                    Encoding encoding = Encoding.NONE;
                    rawEncoding = properties.getProperty(prefixKey + "._attr_encoding");
                    final String value;
                    try
                    {
                        if (rawEncoding != null)
                            encoding = Encoding.valueOf(rawEncoding.toUpperCase(Locale.ENGLISH));
                        value = decode(encoding, rawValue);
                    }
                    catch (RuntimeException ex)
                    {
                        // An unknown encoding or an undecodable value leaves this attribute out,
                        // so the other attributes load and the scheduled reloads go on.
                        ex.printStackTrace();
                        continue;
                    }
                    // parseBoolean gives false for a missing property, so an attribute with only a
                    // value line, like b in the test file, loads as non-renewable.
                    final boolean renewable = Boolean.parseBoolean(properties.getProperty(prefixKey + "._attr_renewable"));

                    String effectiveValue = value;

                    // m_map still holds the previous contents here, since it is only replaced
                    // after the loop; an attribute whose encoding or renewable flag changed in the
                    // file is left out of the new map.
                    final Attribute existingAttr = m_map.get(prefixKey);
                    if (existingAttr != null) // attribute exists
                    {
                        if (!existingAttr.m_encoding.equals(encoding) || (existingAttr.m_renewable != renewable)) // encoding changed or renewable changed, value is not trusted
                            continue;
                        if (!renewable) // entry is not renewable, so the effective value is kept
                            effectiveValue = existingAttr.m_effectiveValue;
                    }

                    // An attribute not in the old map takes its file value as effective value
                    // whatever its renewable flag, unlike add(), which starts a non-renewable
                    // attribute at null.
                    final Attribute newAttr = new Attribute(prefixKey, renewable, encoding);
                    newAttr.m_value = value;
                    newAttr.m_effectiveValue = effectiveValue;
                    newMap.put(prefixKey, newAttr);
                } // end is attribute name
            } // end while has next property
            // updated attributes defined, notify owner program if needed
            final Map<String, Attribute> oldMap = m_map;
            // Swapped before notifying, so a notifier calling get() on this thread sees the
            // reloaded values.
            m_map = newMap;
            // Only keys present both before and after with a changed latest value notify; keys
            // added or removed by the file edit notify nobody, and a non-renewable attribute is
            // not reported.
            for (Map.Entry<String, Attribute> entry : oldMap.entrySet())
            {
                key = entry.getKey();
                final Attribute oldValue = entry.getValue();
                final Attribute newValue = newMap.get(key);
                if (newMap.containsKey(key) && !oldValue.m_value.equals(newValue.m_value)) // if attribute exists and its value changed
                {
                    for (INotifier notifier : m_notifiers)
                    {
                        if (notifier.getKey().equals(key)) // got right notifier
                        {
                            if (oldValue.m_renewable)
                                notifier.valueChanged(newValue.m_value);
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            // On a read failure the old map stays in place and the next scheduled run reads the
            // file again.
            e.printStackTrace();
        }
        finally
        {
            if (lock != null)
            {
                try
                {
                    lock.release();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns a stored value back into text: NONE and empty or missing values pass through (null
     * becomes an empty string), PLAIN is Base64 of UTF-8 bytes, and ENCRYPT goes through
     * CryptoUtils.decipher. Failures surface as runtime exceptions, which reload() catches per
     * attribute.
     */
    private static String decode(Encoding encoding, String rawValue)
    {
        if ((rawValue == null) || rawValue.isEmpty() || Encoding.NONE.equals(encoding))
            return rawValue == null ? "" : rawValue;
        try
        {
            if (Encoding.PLAIN.equals(encoding))
            {
                final byte[] decodeB64 = Base64.decodeBase64(rawValue);
                if (null == decodeB64)
                    throw new IllegalArgumentException();
                return new String(decodeB64, "UTF-8");
            }
            else if (Encoding.ENCRYPT.equals(encoding))
            {
                return new String(CryptoUtils.decipher(rawValue), "UTF-8");
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException();
        }
    }

    /**
     * Inverse of decode(), used by set() for each attribute when the file is rewritten; NONE
     * writes the value as is.
     */
    private static String encode(Encoding encoding, String value)
    {
        if (Encoding.NONE.equals(encoding))
            return value;
        try
        {
            if (Encoding.PLAIN.equals(encoding))
            {
                return Base64.encodeBase64String(value.getBytes("UTF-8"));
            }
            else if (Encoding.ENCRYPT.equals(encoding))
            {
                return CryptoUtils.encipher(value.getBytes("UTF-8"));
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException();
        }
    }

    /**
     * shutdownNow stops the scheduler and interrupts a running reload; afterwards the map is no
     * longer refreshed from the file, but set() and get() still work.
     */
    @Override
    public void shutDown()
    {
        if (!m_failed)
            m_scheduler.shutdownNow();
    }

    /**
     * Applies one change to the map and then rewrites the file; update() and delete() pass
     * renewable and encoding values that only ADD reads. The null checks come before the failure
     * check, so a null key or value gives IllegalArgumentException even on a failed instance.
     */
    private synchronized void set(final Operation operation, final String key, final String value, final boolean renewable, final Encoding encoding)
    {
        if ((null == key) || (null == value))
            throw new IllegalArgumentException();
        if (m_failed)
            throw m_failureCause;

        FileOutputStream fos = null;
        FileLock lock = null;
        Writer writer = null;
        try
        {
            Attribute a = m_map.get(key);
            if (operation.equals(Operation.UPDATE)) // getting update operation
            {
                if (null == a)
                    throw new IllegalStateException();
                final String oldValue = a.m_value;
                // Setting the same latest value returns before anything is written or notified.
                if (value.equals(oldValue))
                    return;
                a.m_value = value;
                // A non-renewable attribute keeps its effective value, as on reload. For example,
                // add(k, "1", false) gives an effective value of null, and update(k, "2") keeps it.
                if (a.m_renewable)
                    a.m_effectiveValue = value;
                // Notifiers run synchronously under this lock after the new values are set, so one
                // that calls get() on the same thread sees the new value.
                for (INotifier notifier : m_notifiers)
                {
                    if (notifier.getKey().equals(key)) // got right notifier
                    {
                        if (a.m_renewable) // value has been updated, so notify
                            notifier.valueChanged(value);
                    }
                }
            }
            else if (operation.equals(Operation.ADD)) // getting add operation
            {
                if (a != null) // attribute exists
                    throw new IllegalStateException();
                a = new Attribute(key, renewable, encoding);
                a.m_value = value;
                a.m_effectiveValue = renewable ? value : null;
                m_map.put(key, a);
            }
            else if (operation.equals(Operation.DELETE)) // getting delete operation
            {
                // Deleting an absent key is not an error; the file is still rewritten.
                m_map.remove(key);
            }
            // The whole file is rewritten from the map after each change. Properties without the
            // ._attr_ pattern are not kept. The file is emptied only once the lock is held.
            fos = new FileOutputStream(m_file, true);
            lock = fos.getChannel().lock(0, Long.MAX_VALUE, false);
            fos.getChannel().truncate(0);
            writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            // SortedProperties writes keys in String order, so the file layout does not depend on
            // hash order.
            final Properties properties = new SortedProperties();
            for (String k : m_map.keySet())
            {
                a = m_map.get(k);
                // Each attribute writes all three properties, so a value-only attribute read from
                // the file comes back with explicit encoding and renewable lines.
                properties.setProperty(k + "._attr_value", encode(a.m_encoding, a.m_value));
                properties.setProperty(k + "._attr_encoding", a.m_encoding.name());
                properties.setProperty(k + "._attr_renewable", Boolean.toString(a.m_renewable));
            }
            // store() flushes the writer after writing, so the data is in the file before the lock
            // is released below.
            properties.store(writer, null); // write properties to file
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            // release lock
            if (lock != null)
            {
                try
                {
                    lock.release();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Closing the writer also closes fos beneath it; fos is closed on its own only when
            // the writer was never built.
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void add(String key, String value, boolean renewable)
    {
        set(Operation.ADD, key, value, renewable, Encoding.NONE);
    }

    /**
     * Stored in the file as Base64 of the value's UTF-8 bytes.
     */
    @Override
    public void addEncoded(String key, String value, boolean renewable)
    {
        set(Operation.ADD, key, value, renewable, Encoding.PLAIN);
    }

    @Override
    public void addEncrypted(String key, String value, boolean renewable)
    {
        set(Operation.ADD, key, value, renewable, Encoding.ENCRYPT);
    }

    /**
     * The attribute keeps the encoding and renewable flag it was added or loaded with.
     */
    @Override
    public void update(String key, String value)
    {
        set(Operation.UPDATE, key, value, true, null);
    }

    /**
     * The empty value only serves to pass set()'s null check.
     */
    @Override
    public void delete(String key)
    {
        set(Operation.DELETE, key, "", true, null);
    }

    /**
     * Returns null both for an unknown key and for a non-renewable attribute created by add().
     */
    @Override
    public synchronized String get(String key)
    {
        if (m_failed)
            throw m_failureCause;
        if (null == key)
            throw new IllegalArgumentException();
        final Attribute a = m_map.get(key);
        if (null == a)
            return null;
        return a.m_effectiveValue;
    }

    /**
     * Latest value as last loaded or set, even when get() still returns an older effective value.
     */
    @Override
    public synchronized String getValue(String key)
    {
        if (m_failed)
            throw m_failureCause;
        if (null == key)
            throw new IllegalArgumentException();
        final Attribute a = m_map.get(key);
        if (null == a)
            return null;
        return a.m_value;
    }

    /**
     * Null when construction failed.
     */
    File getFile()
    {
        return this.m_file;
    }

    @Override
    public synchronized String[] getKeys()
    {
        if (m_failed)
            throw m_failureCause;

        // The array is a new copy, so later map changes do not show in it.
        final Set<String> set = m_map.keySet();
        return set.toArray(new String[set.size()]);
    }

    @Override
    public synchronized void registerNotifier(INotifier notifier)
    {
        if (m_failed)
            throw m_failureCause;
        // A notifier must name a key, since set() and reload() match notifiers by calling
        // getKey().equals(key).
        if (notifier.getKey() == null)
            throw new IllegalArgumentException();
        m_notifiers.add(notifier);
    }

    /**
     * Unlike get(), an unknown key here and in getEncoding() is an IllegalArgumentException.
     */
    @Override
    public synchronized boolean isRenewable(String key)
    {
        if (m_failed)
            throw m_failureCause;
        if (null == key)
            throw new IllegalArgumentException();
        final Attribute a = m_map.get(key);
        if (null == a)
            throw new IllegalArgumentException();
        return a.m_renewable;
    }

    @Override
    public synchronized Encoding getEncoding(String key)
    {
        if (m_failed)
            throw m_failureCause;
        if (null == key)
            throw new IllegalArgumentException();
        final Attribute a = m_map.get(key);
        if (null == a)
            throw new IllegalArgumentException();
        return a.m_encoding;
    }

    /**
     * keys() and entrySet() return the keys in String order: store() reads keys() up to Java 8,
     * entrySet() from Java 9 on.
     */
    private class SortedProperties extends Properties
    {
        @Override
        public Enumeration<Object> keys()
        {
            Enumeration<Object> keysEnum = super.keys();
            Vector<Object> keyList = new Vector<Object>();
            while (keysEnum.hasMoreElements())
            {
                keyList.add(keysEnum.nextElement());
            }
            // Keys compare as strings, so for example a._attr_encoding comes before
            // a._attr_renewable, which comes before a._attr_value.
            Collections.sort(keyList, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2)
                {
                    return o1.toString().compareTo(o2.toString());
                }
            });
            return keyList.elements();
        }

        @Override
        public Set<Map.Entry<Object, Object>> entrySet()
        {
            // TreeMap uses natural order, which for these String keys matches the order keys()
            // gives.
            final Map<Object, Object> sorted = new TreeMap<Object, Object>();
            for (Map.Entry<Object, Object> entry : super.entrySet())
            {
                sorted.put(entry.getKey(), entry.getValue());
            }
            return sorted.entrySet();
        }
    }
}
