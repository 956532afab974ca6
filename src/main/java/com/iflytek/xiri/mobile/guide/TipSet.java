/*
 * Holds a list of tips with a version number and a time string, keeps the list in display order,
 * and converts it to and from a JSON array of objects keyed "tip", "w" and "order". Every
 * constructor and setter that replaces the list re-sorts it with the one comparator below, so
 * getTips returns sorted tips after any of them. getJSONTips and setTipsByJSON read and write the
 * same three keys, so a stored list can be read back in.
 */
package com.iflytek.xiri.mobile.guide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipSet{
	private ArrayList<Tip> tips;
	private long version;
	private String time = "";

	public TipSet(){
		tips = new ArrayList<Tip>();
	}

	public TipSet(String tipsjson, long version, String time){
		// setTipsByJSON already sorts; sorting again below keeps the same order.
		this.setTipsByJSON(tipsjson);
		this.version = version;
		this.time = time;
		sortTips();
	}

	public TipSet(ArrayList<Tip> tips, long version){
		this.tips = tips;
		this.version = version;
		sortTips();
	}

	public TipSet(ArrayList<Tip> tips, long version, String time){
		this.tips = tips;
		this.version = version;
		this.time = time;
		sortTips();
	}

	public ArrayList<Tip> getTips() {
		return tips;
	}

	public String getJSONTips(){
		JSONArray array = new JSONArray();
		JSONObject tipobj;
		// If a put fails, that tip is skipped rather than written in part.
		for(Tip tip : tips){
			tipobj = new JSONObject();
			try {
				tipobj.put(Tip.TEXT, tip.text);
				tipobj.put(Tip.WEIGHT, tip.weight);
				tipobj.put(Tip.ORDER, tip.order);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			array.put(tipobj);
		}
		return array.toString();
	}

	/**
	 * A null string gives an empty list. If an element is malformed, tips parsed before it are
	 * kept and the rest are dropped. The tips are then put in display order.
	 */
	public void setTipsByJSON(String json){
		this.tips = new ArrayList<Tip>();

		if (json != null){
			Tip tip;
			JSONObject tipobj;
			try {
				JSONArray array = new JSONArray(json);
				for(int i = 0; i < array.length(); i++){
					tipobj = array.getJSONObject(i);
					tip = new Tip(tipobj.getString(Tip.TEXT), tipobj.getInt(Tip.WEIGHT), tipobj.getInt(Tip.ORDER));
					tips.add(tip);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		sortTips();
	}

	public void setTips(ArrayList<Tip> tips) {
		this.tips = tips;
		sortTips();
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * 根据顺序对tips排序
	 */

	private void sortTips(){
		Collections.sort(tips, comparator);
	}

	/**
	 * Tips with positive orders come first, in ascending order, and order-0 tips come after them.
	 * Tips with equal orders, including all order-0 tips, go by weight, highest first. Example:
	 * (w2,o0), (w9,o0), (w1,o3), (w1,o1) sort to o1, o3, then w9, then w2.
	 */
	private Comparator<Tip> comparator = new Comparator<Tip>(){

		@Override
		public int compare(Tip lhs, Tip rhs) {
			int lorder = lhs.order;
			int rorder = rhs.order;
			if(lorder == rorder){
				return rhs.weight - lhs.weight;
			}else if(lorder == 0 || rorder == 0){
				return rorder - lorder;
			}else{
				return lhs.order - rhs.order;
			}
		}
	};

	public static class Tip{
		public static final String TEXT = "tip";
		public static final String WEIGHT = "w";
		public static final String ORDER = "order";
		/**
		 * 显示文本
		 */
		private String text;
		/**
		 * 权重
		 */
		private int weight;
		/**
		 * 显示顺序
		 */
		private int order;

		public Tip(String text, int weight, int order){
			this.text = text;
			this.weight = weight;
			this.order = order;
		}

		public String getText() {
			return text;
		}

		public int getWeight() {
			return weight;
		}

		public int getOrder() {
			return order;
		}

		@Override
		public String toString() {
			return text+";"+weight+","+order;
		}

		/**
		 * Parses the toString form. The text is everything before the last ";", so the text may
		 * itself contain ";". Example: "a;b;4,2" gives text "a;b", weight 4 and order 2.
		 */
		public Tip(String s){
			text = s.substring(0, s.lastIndexOf(";"));
			String[] weightandorder = s.substring(s.lastIndexOf(";")+1).split(",");
			weight = Integer.parseInt(weightandorder[0]);
			order = Integer.parseInt(weightandorder[1]);
		}
	}
}
