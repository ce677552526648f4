package net.weldelor.www.ky8000.tool;

import java.util.ArrayList;

import net.weldelor.www.ky8000.bean.Resource;

/**
 * Process-wide lesson catalogue: Start fills it once it is parsed, the player page reads it by list
 * position.
 */
public class ResourceLabs {
	private static ResourceLabs instance = null;
	private ArrayList<Resource> resources;

	private ResourceLabs() {
	}

	/**
	 * Synchronized, so two threads calling first cannot create two catalogues.
	 */
	public static synchronized ResourceLabs instance() {
		if (instance == null)
			instance = new ResourceLabs();
		return instance;
	}

	public void holdResources(ArrayList<Resource> resources) {
		this.resources = resources;
	}

	/**
	 * Null until holdResources is called. The held list itself is returned, not a copy.
	 */
	public ArrayList<Resource> obtainResources() {
		return resources;
	}
}
