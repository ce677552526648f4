package net.weldelor.www.ky8000.bean;

/**
 * Loop mode codes 0 to 3: no loop, one sentence, one lesson, and all lessons in turn.
 */
public interface LoopMode {
	public int LOOP_MODE_NOLOOP = 0;
	public int LOOP_MODE_DANJU = 1;
	public int LOOP_MODE_ONE = 2;
	public int LOOP_MODE_ALL = 3;

}
