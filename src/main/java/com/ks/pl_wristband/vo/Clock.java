/*
 * Clock holds one alarm: an id, a "HH:mm" time string, an am/pm flag, a smart flag and a cycle
 * byte whose bit 0 is the on/off switch and whose bits 1 to 7 mark the weekdays. The constructor
 * and List2Cycle turn day numbers 1 to 7 into bits, and Cycle2List reads them back. isOpen,
 * setOpen and switchOpen touch only bit 0.
 */
package com.ks.pl_wristband.vo;

import java.io.Serializable;
import java.util.ArrayList;

public class Clock implements Serializable {
	private int clockId; // 闹铃ID
	private String time; // 闹铃时间
	private boolean isAm; // 是否是上午的闹铃(true，上午 false，下午)
	/**
	 * The default of 1 means a new Clock starts switched on with no days set.
	 */
	private byte cycle = 1; // 闹铃周期(低8位，0:关闭闹钟 最低位，true：打开闹钟，其它位标识周期,从低位到高位依次为：周一 周二 周三 周四 周五 周六 周日)
	private boolean isSmart; // 是否是智能闹铃
	
	public Clock(){
		
	}
	
	public Clock(String time,boolean isAm,int[] cycleArray,boolean isSmart){
		this.time = time;
		this.isAm = isAm;
		// List2Cycle ORs into the default of 1, so the alarm stays on; days {1,3} give 1|2|8 = 11.
		this.List2Cycle(cycleArray);
		this.isSmart = isSmart;
	}

	public int getClockId() {
		return clockId;
	}

	public void setClockId(int clockId) {
		this.clockId = clockId;
	}

	public String getTime() {
		return time;
	}
	
	public void setTime(int[] hourAndMin){
		// Each part is padded to two digits, so {7,5} gives "07:05".
		time = String.format("%1$02d:%2$02d", hourAndMin[0],hourAndMin[1]);
	}
	
	public int[] getHourAndMin(){
		// Splits the stored string at ":" and parses each side, so it expects the form
		// setTime(int[]) writes.
		return new int[]{Integer.parseInt(time.split(":")[0]),Integer.parseInt(time.split(":")[1])};
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isAm() {
		return isAm;
	}

	public void setAm(boolean isAm) {
		this.isAm = isAm;
	}

	public byte getCycle() {
		return cycle;
	}

	public void setCycle(byte cycle) {
		this.cycle = cycle;
	}
	
	public boolean isOpen(){
		return (cycle&1) == 1;
	}
	
	public void setOpen(boolean open){
		if(open) cycle |= 0X01;
		else cycle &= (~0X01);
	}

	public void switchOpen(){
		// XOR flips only bit 0, so the day bits are kept.
		cycle ^= 0X01;
	}
	
	public boolean isSmart() {
		return isSmart;
	}

	public void setSmart(boolean isSmart) {
		this.isSmart = isSmart;
	}
	
	public ArrayList<Integer> Cycle2List(){
		ArrayList<Integer> cyc = new ArrayList<Integer>();
		for(int i=0;i<7;i++){
			// Day i+1 is read from bit i+1; cycle 11 (binary 1011) gives [1,3].
			if((cycle & 1<<(i+1)) == (1<<(i+1))) cyc.add(i+1);
		}
		return cyc;
	}
	
	public int List2Cycle(int [] list){
		for(int i:list){
			// Bits are only ever added here, so days already set stay set.
			cycle |= 1<<i;
		}
		return cycle;
	}
	
	@Override
	public String toString() {
		String str = "clock-->\n";
		str+="id = %s"+"----"+"time = %s"+"---"+"isAm = %s"+"----"+"cycle = %s"+"----"+"open = %s"+"---"+"isSmart = %s";
		str=String.format(str, clockId,time,isAm,cycle,isOpen(),isSmart);
		return str;
	}
	
}
