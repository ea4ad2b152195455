/*
 * Plain record pairing a resource name with its numeric id and an enabled flag.
 */
package app.chat;

/**
 * 资源项
 */
public class ResourceItem {
    public String name;       // 资源名称
    public long id;           // 资源ID
    public boolean enabled;
}
