/*
 * Stand-in, not app code: the HVAC controller behind the Wi-Fi module, a Modbus RTU slave
 * (address 01) holding one table of 16-bit registers. It only stores and returns registers;
 * what they mean is the app's business.
 *   FC03 read n from a:   01 03 aaaa nnnn crc  ->  01 03 2n <n registers, high byte first> crc
 *   FC06 write one:       01 06 aaaa vvvv crc  ->  the same frame
 *   FC10 write several:   01 10 aaaa nnnn 2n <data> crc  ->  01 10 aaaa nnnn crc
 * CRC-16/Modbus (init FFFF, poly A001), low byte first. A frame with a bad CRC, a wrong length or
 * another address gets no answer (null); a bad address range or function gets an exception
 * reply (function | 80, code 02 or 01).
 */
package standin;

public class Controller {

	private final int[] registers = new int[32];

	/** Registers as 4-digit hex words separated by blanks, from register 0. */
	public Controller(String words) {
		String[] w = words.trim().split("\\s+");
		for (int i = 0; i < w.length; i++) {
			registers[i] = Integer.parseInt(w[i], 16);
		}
	}

	public synchronized byte[] answer(byte[] f) {
		int n = f.length;
		if (n < 4 || f[0] != 1 || crc16(f, n - 2) != ((f[n - 1] & 0xff) << 8 | (f[n - 2] & 0xff))) {
			return null;
		}
		int fc = f[1] & 0xff;
		int a = n >= 6 ? word(f, 2) : 0;
		int c = n >= 6 ? word(f, 4) : 0;
		switch (fc) {
		case 0x03:
			if (n != 8) {
				return null;
			}
			if (c < 1 || c > 125 || a + c > registers.length) {
				return exception(fc, 2);
			}
			byte[] r = new byte[5 + 2 * c];
			r[0] = 1;
			r[1] = 3;
			r[2] = (byte) (2 * c);
			for (int i = 0; i < c; i++) {
				r[3 + 2 * i] = (byte) (registers[a + i] >> 8);
				r[4 + 2 * i] = (byte) registers[a + i];
			}
			return withCrc(r);
		case 0x06:
			if (n != 8) {
				return null;
			}
			if (a >= registers.length) {
				return exception(fc, 2);
			}
			registers[a] = c;
			return f.clone();
		case 0x10:
			if (n < 9 || n != 9 + (f[6] & 0xff)) {
				return null;
			}
			if (c < 1 || (f[6] & 0xff) != 2 * c || a + c > registers.length) {
				return exception(fc, 2);
			}
			for (int i = 0; i < c; i++) {
				registers[a + i] = word(f, 7 + 2 * i);
			}
			byte[] w = new byte[8];
			System.arraycopy(f, 0, w, 0, 6);
			return withCrc(w);
		default:
			return exception(fc, 1);
		}
	}

	private static int word(byte[] f, int i) {
		return (f[i] & 0xff) << 8 | (f[i + 1] & 0xff);
	}

	private static byte[] exception(int fc, int code) {
		return withCrc(new byte[] {1, (byte) (fc | 0x80), (byte) code, 0, 0});
	}

	/** Fills the last two bytes with the CRC of the others, low byte first. */
	private static byte[] withCrc(byte[] r) {
		int crc = crc16(r, r.length - 2);
		r[r.length - 2] = (byte) crc;
		r[r.length - 1] = (byte) (crc >> 8);
		return r;
	}

	public static int crc16(byte[] b, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= b[i] & 0xff;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}
}
