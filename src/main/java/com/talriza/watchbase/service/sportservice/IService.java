/*
 * Declares the contract for a sport session controller: setting mode and goal, driving the start,
 * pause, resume and stop lifecycle, reading elapsed time and state, saving the session's data, and
 * registering one listener for data updates.
 */
package com.talriza.watchbase.service.sportservice;

import com.talriza.watchbase.service.sportservice.bean.SportGoal;
import com.talriza.watchbase.service.sportservice.bean.SportNodeInfo;
import com.talriza.watchbase.service.sportservice.bean.SportType;

public interface IService {

	void setMode(SportType mode);// 设置当前运动模式
	int getMode();//获取当前运动模式
	
	SportGoal getGoal();//获取运动目标

	void setGoal(SportGoal goal);//设置运动目标
	
	String getSportTime();//获取当前运动时间

	int getSportCondition();//获取当前运动状态

	void startSport();//开启运动

	void pauseSport();//暂停运动

	void resumeSport();//恢复运动

	void stopSport();//结束运动
	
	void saveData();//储存本次运动数据
	
	void setDataChangedListener(IDataChangedListener l);//设置数据监听
	
	interface IDataChangedListener {
		void onResult(SportNodeInfo current, boolean[] extra);
	}
}
