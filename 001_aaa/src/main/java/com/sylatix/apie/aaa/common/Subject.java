/*
 * Models an authenticated party as either a SAML value or a user/tenant pair with a scope, plus a
 * list of memberships. SubjectBuilder fills one private instance: withSaml is refused once a user
 * or tenant id is set, and withUser once a SAML value is set. build hands that instance out only
 * if it matches its type. The copy constructor takes just the fields of the source's type, and
 * equality and hashing use the five scalar fields but not the memberships.
 */
package com.sylatix.apie.aaa.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Subject implements Serializable {

    private static final long serialVersionUID = 3703297175165795443L;
    /**
     * withUser puts this in place of a null user or tenant id, so a USER subject from the builder
     * never holds null there.
     */
    public static final String NOT_AVAILABLE = "NOT_AVAILABLE";

    private String saml;
    private String userid;
    private String tenantid;
    private String scope;
    /**
     * setMembership copies elements into this list, but getMembership returns the list itself, so
     * a caller that changes the returned list changes this subject.
     */
    private List<String> memberships;
    private SubjectType type;

    /**
     * The builder and the copy constructor start from this; type stays null until set.
     */
    private Subject() {
        memberships = new ArrayList<String>();
    }

    
    /**
     * Copies the fields that belong to the source's type and its memberships; a source typed
     * UNDEFINED or null is rejected.
     */
    public Subject(final Subject subject) throws SubjectConstructionException {
        this();
        if (subject == null) {
            throw new SubjectConstructionException("Provided subject cannot be null.");
        }
        // Type is taken before the check below, but an UNDEFINED or null type still ends in an
        // exception, so no half-copied subject is returned.
        this.type = subject.getType();
        if (subject.getType() == SubjectType.USER) {
            this.setUserid(subject.getUserid());
            this.setTenantid(subject.getTenantid());
            this.setScope(subject.getScope());
        } else if (subject.getType() == SubjectType.SAML) {
            this.setSaml(subject.getSaml());
        }
        else {
            throw new SubjectConstructionException("The subject type was invalid.");
        }
        // Memberships are copied element by element into this subject's own list; an empty source
        // list leaves the new list empty.
        this.setMembership(subject.getMembership());

    }

    public SubjectType getType() {
        return type;
    }

    public void setType(final SubjectType type) {
        this.type = type;
    }

    public String getSaml() {
        return saml;
    }

    public void setSaml(String saml) {
        this.saml = saml;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getTenantid() {
        return tenantid;
    }

    public void setTenantid(String tenantid) {
        this.tenantid = tenantid;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public List<String> getMembership() {
        return memberships;
    }

    /**
     * A null or empty argument is ignored rather than clearing the list, e.g. setMembership(empty)
     * after ["a","b"] keeps both entries; otherwise the old entries are replaced by the new list's
     * elements.
     */
    public void setMembership(List<String> memberships) {
        if (memberships != null && !memberships.isEmpty()) {
            this.memberships.clear();
            this.memberships.addAll(memberships);
        }
    }


    /**
     * Pairs a scope description with an auth level; neither field is changed after construction in
     * the code shown.
     */
    public static class SubjectScope {

        /**
         * The scope that withUser(userId, tenantId) assigns, so that overload never leaves scope
         * null.
         */
        private static final String DEFAULT_SCOPE = "DEFAULT_SCOPE";

        private String scope;
        private String authLevel;

        public SubjectScope(final String scope, final String authLevel) {
            this.scope = scope;
            this.authLevel = authLevel;
        }

        public String getScopeDescription() {
            return scope;
        }

        public String getAuthLevel() {
            return this.authLevel;
        }
    }

    public static enum SubjectType {
        UNDEFINED, SAML, USER
    }

    /**
     * Works on one Subject created up front; each with-method mutates it and build returns that
     * same object, so using the builder after build also changes the subject already returned.
     */
    public static class SubjectBuilder {
        private Subject subject;

        public SubjectBuilder() {
            this.subject = new Subject();
        }

        public SubjectBuilder withSaml(String saml) throws SubjectConstructionException {

            // withUser never leaves a user or tenant id null, so any earlier withUser call blocks
            // switching to SAML; calling withSaml again just overwrites the value.
            if (this.subject.getUserid() == null && this.subject.getTenantid() == null) {
                this.subject.setSaml(saml);
                this.subject.setType(SubjectType.SAML);
            } else {
                throw new SubjectConstructionException("Subject has already been constructed.");
            }

            return this;
        }

        public SubjectBuilder withMemberships(List<String> memberships) {
            this.subject.setMembership(memberships);
            return this;
        }
        
        public SubjectBuilder withUser(String userId, String tenantId, String scope) throws SubjectConstructionException {
            
            // Only a null saml lets this through, so withSaml(null) followed by withUser yields a
            // USER subject; null ids become NOT_AVAILABLE while a null scope is kept as null.
            if (this.subject.getSaml() == null) {
                this.subject.setUserid(userId == null ? NOT_AVAILABLE : userId);
                this.subject.setTenantid(tenantId == null ? NOT_AVAILABLE : tenantId);
                
                this.subject.setScope(scope);
                this.subject.setType(SubjectType.USER);    
            } else {
                throw new SubjectConstructionException("Subject has already been constructed.");
            }
            
            return this;
        }

        public SubjectBuilder withUser(final String userId, final String tenantId) throws SubjectConstructionException {
            
            if (this.subject.getSaml() == null) {
                this.subject.setUserid(userId == null ? NOT_AVAILABLE : userId);
                this.subject.setTenantid(tenantId == null ? NOT_AVAILABLE : tenantId);
                this.subject.setScope(SubjectScope.DEFAULT_SCOPE);
                this.subject.setType(SubjectType.USER);    
            } else {
                throw new SubjectConstructionException("Subject has already been constructed.");
            }
            
            return this;
        }

        public Subject build() throws SubjectConstructionException {
            
            // Because withUser replaces null ids, the user check passes after any withUser call;
            // the SAML check fails after withSaml(null), and a builder with no with-call fails
            // both because type is still null.
            if (isValidSAMLSubject() || isValidUserSubject()) {
                return this.subject;
            } else {
                throw new SubjectConstructionException("The provided subject was not valid.");
            }

        }

        private boolean isValidUserSubject() {
            return this.subject.getType() == SubjectType.USER && this.subject.getUserid() != null
                    && this.subject.getTenantid() != null;
        }

        private boolean isValidSAMLSubject() {
            return this.subject.getType() == SubjectType.SAML && this.subject.getSaml() != null;
        }
    }

    public static class SubjectConstructionException extends Exception {

        private static final long serialVersionUID = -335700058042074338L;

        public SubjectConstructionException(String message) {
            super(message);
        }
    }

    @Override
    public String toString() {
        // Only the identifying fields of the current type are printed; scope and memberships never
        // appear, and a null or UNDEFINED type gives "Invalid Subject".
        if (this.type == SubjectType.SAML) {
            return "Subject [saml=" + saml + "]";
        } else if (this.type == SubjectType.USER) {
            return "Subject [userid=" + userid + ", tenantid="+ tenantid + "]";
        } else {
            return "Invalid Subject";
        }
    }

    @Override
    public int hashCode() {
        // Mixes saml, scope, tenantid, type and userid in that order with the multiplier 31, a
        // null field counting as 0; memberships are left out, as in equals. With all five null the
        // result is 31^5 = 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((saml == null) ? 0 : saml.hashCode());
        result = prime * result + ((scope == null) ? 0 : scope.hashCode());
        result = prime * result + ((tenantid == null) ? 0 : tenantid.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((userid == null) ? 0 : userid.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // Two subjects that differ only in memberships are equal; type is compared by identity,
        // which suffices for enum constants, and a subclass instance never equals a plain Subject
        // because getClass must match.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Subject other = (Subject) obj;
        if (saml == null) {
            if (other.saml != null)
                return false;
        } else if (!saml.equals(other.saml))
            return false;
        if (scope == null) {
            if (other.scope != null)
                return false;
        } else if (!scope.equals(other.scope))
            return false;
        if (tenantid == null) {
            if (other.tenantid != null)
                return false;
        } else if (!tenantid.equals(other.tenantid))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (type != other.type)
            return false;
        if (userid == null) {
            if (other.userid != null)
                return false;
        } else if (!userid.equals(other.userid))
            return false;
        return true;
    }

}
