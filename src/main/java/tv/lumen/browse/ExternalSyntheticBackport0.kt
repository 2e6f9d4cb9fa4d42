/*
 * An empty public class with no members or behavior.
 */
package tv.lumen.browse

class ExternalSyntheticBackport0 {
}
