/**
 * Reads single bytes and little-endian 16-bit and 32-bit values from a caller's array at one
 * cursor; every read advances it, so call setPos first.
 */
public class ByteReader {

	private int pos;

	public void setPos(int pos)
		{
			this.pos = pos;
		}

	public int getPos()
		{
			return pos;
			}

	public byte readByte(byte byteArray[])
		{
			return byteArray[pos++];
		}

	public short readShort(byte byteArray[])
		{
			return (short)((byteArray[pos++] & 255) | ((byteArray[pos++] & 255) << 8));
			}

	public int readInt(byte byteArray[])
		{
			return (byteArray[pos++] & 255) | ((byteArray[pos++] & 255) << 8) | ((byteArray[pos++] & 255) <<16) | ((byteArray[pos++] & 255) <<24);
			}
}
