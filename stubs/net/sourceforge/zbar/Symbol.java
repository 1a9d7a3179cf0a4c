// Stand-in for zbar's Symbol, which no registry serves: only the constant the app uses, with zbar's value.
package net.sourceforge.zbar;

public class Symbol {
	public static final int QRCODE = 64;
}
