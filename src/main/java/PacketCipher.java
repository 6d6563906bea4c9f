/**
 * XORs the data with the key bytes repeated; the same call undoes it.
 */
public final class PacketCipher {

    public final byte[] encrypt(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return result;
    }
}
