/*
 * Holds one user term: a form that may carry leading or trailing '*' wildcards, a type name with a
 * priority that defaults to 999, a part-of-speech string, a keyword anchor and an inflection flag.
 * Both constructors set the text fields and the flag through init and then set the priority.
 * getForm returns the form with edge wildcards removed, while getFormWithWildcard returns it as
 * stored. equals and hashCode use all six fields, so two terms that differ only in priority count
 * as different keys.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

public class UserTerm {
    private String form = null;
    private String typeName = null;
    private int typePriority = 999;
    private String poses=null;
    private String keyWordAnchor=null;
    private boolean inflected=false;
    
    UserTerm(String form, String typeName, int typePriority, String poses, String keyWordAnchor, boolean  inflected){
        init(form,typeName,poses,keyWordAnchor,inflected);
        setTypePriority(typePriority);
    }
    
    UserTerm(String form, String typeName, String poses, String keyWordAnchor, boolean  inflected){
        init(form,typeName,poses,keyWordAnchor,inflected);
        setTypePriority(999);
    }
    
    private void init(String form, String typeName, String poses, String keyWordAnchor, boolean  inflected){
        setForm(form);
        setTypeName(typeName);
        setPoses(poses);
        setKeyWordAnchor(keyWordAnchor);
        setInflected(inflected);
    }
    
    /**
     * Remove 1 or more wild cards at the start and end of the form, if any
     * 
     * @return form without wildcard
     */
    public String getForm() {
        // Runs of asterisks are stripped at each end only, so "**auto*" becomes "auto" and "a*b"
        // keeps its inner asterisk. A form made only of asterisks, such as "*", becomes the empty
        // string. A null form throws NullPointerException.
        return form.replaceAll("^\\*+", "").replaceAll("\\*+$", "");
    }
    /**
     * @return form
     */
    public String getFormWithWildcard() {
        return form;
    }
    public void setForm(String form) {
        this.form = form;
    }
    public String getTypeName() {
        return typeName;
    }
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
    public int getTypePriority() {
        return typePriority;
    }
    public void setTypePriority(int typePriority) {
        this.typePriority = typePriority;
    }
    public String getPoses() {
        return poses;
    }
    public void setPoses(String poses) {
        this.poses = poses;
    }
    /**
     * A null anchor counts as entire; otherwise the check is a case-sensitive test for a leading
     * "ENT".
     */
    public boolean isEntire(){
        if (keyWordAnchor==null) return true;
        return keyWordAnchor.startsWith("ENT");
    }
    public String getKeyWordAnchor() {
        return keyWordAnchor;
    }
    public void setKeyWordAnchor(String keyWordAnchor) {
        this.keyWordAnchor = keyWordAnchor;
    }
    public boolean isInflected() {
        return inflected;
    }
    public void setInflected(boolean inflected) {
        this.inflected = inflected;
    }
    
    public boolean hasWildCard(){
        // One asterisk at either end is enough, and asterisks inside the form are ignored. A null
        // form throws NullPointerException here as well.
        return (form.startsWith("*") || (form.endsWith("*")));
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((form == null) ? 0 : form.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (inflected ? 1231 : 1237);
        result = prime * result + ((keyWordAnchor == null) ? 0 : keyWordAnchor.hashCode());
        result = prime * result + ((poses == null) ? 0 : poses.hashCode());
        result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
        result = prime * result + typePriority;
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserTerm other = (UserTerm) obj;
        if (form == null) {
            if (other.form != null)
                return false;
        } else if (!form.equals(other.form))
            return false;
        if (inflected != other.inflected)
            return false;
        if (keyWordAnchor == null) {
            if (other.keyWordAnchor != null)
                return false;
        } else if (!keyWordAnchor.equals(other.keyWordAnchor))
            return false;
        if (poses == null) {
            if (other.poses != null)
                return false;
        } else if (!poses.equals(other.poses))
            return false;
        if (typeName == null) {
            if (other.typeName != null)
                return false;
        } else if (!typeName.equals(other.typeName))
            return false;
        if (typePriority != other.typePriority)
            return false;
        return true;
    }

}
