/*
 * Composite hash key made of an entity ID and a role.
 */
package welrovik.ding.whodp;

public class SessionKey {

    public Integer id;
    public Object role;

    public SessionKey (Integer id, Object role) {
        this.id = id;
        this.role = role;
    }

    public int hashCode () {
        // hashCode needs both fields to be non-null.
        return id.hashCode() + role.hashCode();
    }

    public boolean equals (Object other) {
        if (!(other instanceof SessionKey))
            return  false;
        SessionKey otherKey = (SessionKey) other;
        // The role is compared by identity, so two distinct role objects give unequal keys even
        // when they are equal.
        if (id.equals(otherKey.id) && (role == otherKey.role))
            return  true;
        return  false;
    }


}
