package rs.lib.resource;

/**
 * The stage's resource manager; nothing calls into it yet.
 */
public class ResourceManager {
}
