// Stand-in for Paper's PersistentDataType: persistent value types.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = of(Byte.class, Byte.class);
    PersistentDataType<Short, Short> SHORT = of(Short.class, Short.class);
    PersistentDataType<Integer, Integer> INTEGER = of(Integer.class, Integer.class);
    PersistentDataType<Long, Long> LONG = of(Long.class, Long.class);
    PersistentDataType<Float, Float> FLOAT = of(Float.class, Float.class);
    PersistentDataType<Double, Double> DOUBLE = of(Double.class, Double.class);
    PersistentDataType<String, String> STRING = of(String.class, String.class);
    PersistentDataType<Byte, Boolean> BOOLEAN = of(Byte.class, Boolean.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = of(byte[].class, byte[].class);
    PersistentDataType<int[], int[]> INTEGER_ARRAY = of(int[].class, int[].class);
    PersistentDataType<long[], long[]> LONG_ARRAY = of(long[].class, long[].class);
    PersistentDataType<PersistentDataContainer, PersistentDataContainer> TAG_CONTAINER =
            of(PersistentDataContainer.class, PersistentDataContainer.class);

    Class<P> getPrimitiveType();

    /**
     * The complex class is ignored, so these types lack Bukkit's complex type and conversion
     * methods.
     */
    private static <P, C> PersistentDataType<P, C> of(Class<P> primitive, Class<C> complex) {
        return new PersistentDataType<>() {
            @Override
            public Class<P> getPrimitiveType() { return primitive; }
        };
    }
}
