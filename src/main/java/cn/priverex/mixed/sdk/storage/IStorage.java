package cn.priverex.mixed.sdk.storage;

/**
 * 存储驱动
 *
 */
public interface IStorage {
	/**
	 * Name of the class backing this storage; StorageProxy cuts it at a "$" found after the first
	 * character.
	 */
	public String getDriverFullClassName();

	/**
	 * 根据key读取文件数据
	 */
	public byte[] get(String key) throws Throwable;

	/**
	 * 判定文件是否存在
	 * 
	 * @param key 键
	 */
	public boolean exists(String key) throws Throwable;

	/**
	 * 保存二进制文件，并指定所保存的键
	 * @param data 需要保存的二进制
	 * @param key 键
	 * */
	public String set(byte[] data, String key) throws Throwable;
}
