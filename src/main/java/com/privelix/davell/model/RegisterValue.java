/*
 * Pairs a register's low and high bytes; both start at zero.
 */
package com.privelix.davell.model;

public class RegisterValue {

	/**
	 * 寄存器的2个16进制数
	 */
	public byte LowByte,HighByte;
	
	public RegisterValue(){
		
	}
}
