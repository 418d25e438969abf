package com.pelvemex.platform.dataTransfer;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("TrendDataSo")
public class TrendDataSo {
	public float a; // latency on read, physical IO
	public float a1; // rip
	public float b; // latency on write, physical IO
	public float b1; // wip
	public float c; // logical IO
	public float c1; // logical read io
	public float c2; // logical write io
	public float d;
	/**
	 * -1 marks a total that was never set, which keeps it apart from a real zero.
	 */
	public float total = -1;
	public float totalPhysical = -1;
	public Date timestamp;

	public TrendDataSo() {
	}

	/**
	 * Gson writes every non-transient field and, by default, leaves out a null timestamp.
	 */
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
