/*
 * Describes a list section with a name, hour, counts and display flags. Identity and hashing rest
 * on id only, while natural ordering is by descending sortScore, so two sections with different
 * ids but equal scores compare as 0 yet are not equal.
 */
package com.lorsato.events.model;

public class Section implements Comparable<Section> {

    public String id;
    public String name;
    public Integer hour;
    public Long sortScore;
    public Long count;
    public Integer visibleCount;

    public boolean showHeader;
    public boolean shrinkable;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Section))
            return false;
        Section other = (Section) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Section [");
        if (name != null) {
            builder.append("name=").append(name).append(", ");
        }
        if (sortScore != null) {
            builder.append("sortScore=").append(sortScore);
        }
        builder.append("]");
        return builder.toString();
    }

    public int compareTo(Section another) {

        // A null section sorts after this one.
        if(another == null)
            return -1;
        if(this == another)
            return 0;

        // Negated for descending order: sortScore 9 comes before 3.
        return sortScore.compareTo( another.sortScore ) * -1;
    }
}
