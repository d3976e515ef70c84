/*
 * SportData holds a record's totals plus 24 slot values, kept both as an int array and as a "-"
 * joined string. getData builds the string from the array and caches it. getDatas parses a stored
 * string back into the array. setDatas and putData change the array and clear the string, so the
 * next getData rebuilds it. A value of -1 marks a slot that holds no value.
 */
package com.ks.pl_wristband.vo;

import android.util.Log;

import java.io.Serializable;

public class SportData implements Serializable{
	private static final long serialVersionUID = 746270112153198813L;
	private int id;
	private String sportDate; // 运动时间
	private String syncDate ; // 同步时间
	private int totalStep ; // 总步数
	private int duration ;// 总时长
	private int target; // 步数目标
	private int caloria; // 消耗卡路里 
	private String distance; // 总距离
	private String data; // 以"-"分隔的24个数据
	private String remark; // 备注 
	/**
	 * The constructor fills every slot with -1.
	 */
	private int[] datas = new int[24];
	
	public SportData(){
		for(int i=0;i<datas.length;i++){
			datas[i] = -1;
		}
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(String syncDate) {
		this.syncDate = syncDate;
	}

	public int getTotalStep() {
		return totalStep;
	}

	public void setTotalStep(int totalStep) {
		this.totalStep = totalStep;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public int getCaloria() {
		return caloria;
	}

	public void setCaloria(int caloria) {
		this.caloria = caloria;
	}

	public String getSportDate() {
		return sportDate;
	}

	public void setSportDate(String sportDate) {
		this.sportDate = sportDate;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}
	
	/**
	 * Built only while data is null, then cached. putData and setDatas clear it, so it is built
	 * again from their values.
	 */
	public String getData(){
		if(data == null){
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<datas.length;i++){
				// Values 5, -1, 3 give "5--1-3" once the trailing "-" is dropped.
				sb.append(datas[i]).append("-");
			}
			sb.deleteCharAt(sb.length()-1);
			data = sb.toString();
		}
		return data;
	}
	
	public int[] getDatas(){
		// Each call re-parses the cached string while it is non-null, overwriting the array
		// entries it covers.
		if(data != null){
			String[] strs = data.split("(?<=\\d)-"); // a "-" after a digit separates; one after "-" starts a -1
			// "5--1-3" splits into "5", "-1", "3"; if the string has fewer parts than 24, only the
			// leading slots change.
			for(int i=0;i<strs.length;i++){
				try{
					datas[i] = Integer.parseInt(strs[i]);
				}catch(Exception e){
					Log.e("SportData", "解析数据错误："+strs[i]);
					// A part that does not parse is stored as 0, not -1.
					datas[i] = 0;
				}
			}
		}
		return datas;
	}
	
	public void setDatas(int[] datas){
		this.datas = datas;
		this.data = null;
	}

	public void setData(String data) {
		// The array is left as it is until getDatas parses this string into it.
		this.data = data;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public void putData(int pos,int data){
		// A position outside 0 to 23 is ignored without any error.
		if(pos>=0&&pos<=23){
			getDatas(); // a stored string's values first, so this one is not parsed over
			datas[pos] = data;
			// Clearing the cache makes getData include the new value.
			this.data = null;
		}
	}

	@Override
	public String toString() {
		// The data field is printed as it stands, so it reads null until getData or setData has
		// filled it.
		return "SportData [id=" + id + ", sportDate=" + sportDate + ", syncDate=" + syncDate + ", totalStep=" + totalStep + ", duration=" + duration + ", target=" + target + ", caloria=" + caloria + ", distance="
				+ distance + ", data=" + data + ", remark=" + remark + "]";
	}
	
}
