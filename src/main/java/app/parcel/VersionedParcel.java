/*
 * Abstract parcel that reads and writes fields by id, and finds companion classes by name.
 */
package app.parcel;

public abstract class VersionedParcel {
    /**
     * For a.b.Foo this loads a.b.FooParcelizer through Foo's class loader without initializing it.
     */
    public static Class getParcelizerClass(Class inputClass) throws ClassNotFoundException {
        return Class.forName(
            String.format(
                "%s.%sParcelizer",
                inputClass.getPackage().getName(),
                inputClass.getSimpleName()
            ),
            false,
            inputClass.getClassLoader()
        );
    }

    public abstract boolean readField(int fieldId);

    public abstract void writeField(int fieldId);
}
