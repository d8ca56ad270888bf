/*
 * Holds one storey as StoreyParser fills it; fields with no matching child element stay null, and
 * type stays 0.
 */
package app.model;

public class Storey {
    public Float   level;
    public String  label;
    public Boolean active;
    public int     type;
}
