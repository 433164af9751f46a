package rs.lib.json;

/**
 * Options of a library object (e.g. a landscape), as a JSON document.
 */
public class Options extends JsonDocument {
}
