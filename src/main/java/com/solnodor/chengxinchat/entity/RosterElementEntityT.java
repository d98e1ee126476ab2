/*
 * Holds one roster contact as a persistable record: it extends RosterElementEntity with its own
 * annotated fields, each with a plain getter and setter. The id comes from a UUID generator, the
 * other @Column fields map to columns, and region and industy carry no annotation. Some accessor
 * names differ from their fields: Nick maps to nickname, Sex to user_sex, and Industry to industy.
 */
package com.solnodor.chengxinchat.entity;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.data.Column;
import com.solnodor.data.GeneratedValue;
import com.solnodor.data.Id;

public class RosterElementEntityT extends RosterElementEntity {
	
	private static final long serialVersionUID = 1L;

	@Id
     @GeneratedValue(strategy = "UUID")
	 private String id;
	 
	 @Column
	 private String uid;
	 
	 @Column
	 private String nickname;
	 
	 @Column
	 private String img;
	 
	 @Column
	 private int age;
	 
	 @Column
	 private String user_sex;
	 
	 @Column
	 private String lat;
	 
	 @Column
	 private String lng;
	 
	 @Column
	 private String keynum;
	 
	 @Column
	 private String keycontact;
	 
	 /**
	  * Stored as an int, like age and status, so an unset value reads back as 0 and never as null.
	  */
	 @Column
	 private int chengxinbi;
	 
	 @Column
	 private int status;
	 
	 @Column
	 private String recommender;

	 
	  private String region;
	  
	  private String industy;

	 
	 
	 
	 public String getId() {
		return this.id;
		}
		 
		public void setId(String id) {
		this.id = id;
		}
		
		
		public String getUid() {
		return this.uid;
		}
		
		public void setUid(String uid) {
		this.uid = uid;
		}
		
		public String getNick() {
		return this.nickname;
		}
		
		public void setNick(String name) {
		this.nickname = name;
		}
		
		
		public String getImg() {
		return this.img;
		}
		
		public void setImg(String img) {
		this.img = img;
		}
		
		
		public int getAge() {
		return this.age;
		}
		
		public void setAge(int age) {
		this.age = age;
		}
		
		public String getSex() {
		return this.user_sex;
		}
		
		public void setSex(String sex) {
		this.user_sex = sex;
		}
		
		public String getLat() {
		return this.lat;
		}
		
		public void setLat(String lat) {
		this.lat = lat;
		}
		
		public String getLng() {
		return this.lng;
		}
		
		public void setLng(String lng) {
		this.lng = lng;
		}
		
		public String getKeynum() {
		return this.keynum;
		}
		
		public void setKeynum(String keynum) {
		this.keynum = keynum;
		}
		
		public String getKeycontact() {
		return this.keycontact;
		}
		
		public void setKeycontact(String keycontact) {
		this.keycontact = keycontact;
		}
		
		public int getChengxinbi() {
		return this.chengxinbi;
		}
		
		public void setChengxinbi(int bi) {
		this.chengxinbi = bi;
		}
		
		public int getStatus() {
		return this.status;
		}
		
		public void setStatus(int status) {
		this.status = status;
		}
		
		public String getRecommender() {
		return this.recommender;
		}
		
		public void setRecommender(String recommender) {
		this.recommender = recommender;
		}
		
		public void setRegion(String region){
			this.region = region;
		}
		
		public String getRegion(){
			return region;
		}
		/**
		 * Writes the field spelled industy, although the accessor pair is named Industry.
		 */
		public void setIndustry(String industy){
			this.industy = industy;
		}
		public String getIndustry(){
			return industy;
		}
}
