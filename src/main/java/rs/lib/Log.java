package rs.lib;

/**
 * The same log as Log2, under the name some callers use.
 */
public class Log extends Log2 {
}
