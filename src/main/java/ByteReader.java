/**
 * Reads little-endian values from a byte array, moving a cursor; there is no bounds check beyond
 * the array's own.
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
			byte b = (byte)(byteArray[pos++] & 255);
			return b;
		}

	/**
	 * Result is signed; callers mask with 0xFFFF for unsigned values.
	 */
	public short readShort(byte byteArray[])
		{
			short s = (short)((byteArray[pos++] & 255) | ((byteArray[pos++] & 255) << 8));
			return s;
			}

	public int readInt(byte byteArray[])
		{
			int i = (byteArray[pos++] & 255) | ((byteArray[pos++] & 255) << 8) | ((byteArray[pos++] & 255) <<16) | ((byteArray[pos++] & 255) <<24);
			return i;
			}
}
