package lanrira.android;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

/**
 * The application: keeps the open activities so that exit can close them all, and the virtual
 * app list that the resource screen hands to VirtualApp.
 */
public class MyApplication extends Application {
	private static MyApplication instance;
	private final ArrayList<Activity> activityList = new ArrayList<Activity>();
	private ArrayList<Object> vapList;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		if (!activityList.contains(activity))
			activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	public void setVapList(ArrayList<Object> vapList) {
		this.vapList = vapList;
	}

	public ArrayList<Object> getVapList() {
		return vapList;
	}

	/** Closes every activity that registered itself. */
	public void exit() {
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}
}
