package cn.m4399.operate;

/**
 * Makes instances of a class through its no-argument constructor.
 */
public class FragmentFactory {

    /**
     * A new instance of cls, or null when cls is null or cannot be instantiated.
     */
    public static <T> T newInstance(Class<T> cls) {
        // Constructors that are abstract, take arguments or throw all end in the catch below and
        // give null.
        if (cls == null) {
            return null;
        }
        try {
            // Callers register private nested classes, so the constructor is opened first.
            java.lang.reflect.Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(e, "Cannot instantiate %s", cls);
            return null;
        }
    }

    /**
     * Same as newInstance.
     */
    public static <T> T create(Class<T> cls) {
        return newInstance(cls);
    }
}
