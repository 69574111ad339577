/*
 * Names each sport kind with a fixed int code, read back through getCode.
 */
package com.talriza.watchbase.service.sportservice.bean;

public enum SportType{

	RUN_INDOOR(1), //跑步机跑步
	WALK_INDOOR(2), //跑步机步行
	RUN_OUTDOOR(3), //室外跑步
	WALK_OUTDOOR(4), // 室外步行
	RIDE(5);//骑车

	private int code;
	
	private SportType(int code){
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
}
