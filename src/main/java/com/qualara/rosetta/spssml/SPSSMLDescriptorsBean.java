/*
 * Holds one group of descriptors parsed from SPSS markup: an operator, attributes such as id,
 * descs, scope and scoring count, and child descriptors that may themselves be groups. Children
 * added with addToRule also go into ruleOrder, and ruleOrder alone drives both outputs. toUserForm
 * walks it recursively to build a compact text form with operator symbols and brackets, and write
 * or toString walks it to rebuild the nested descriptors XML. getDescriptorsList splits the
 * comma-separated descs attribute, honoring backslash-escaped commas.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Copyright("\r\n" + 
"\r\n" + 
"Licensed Materials - Property of IBM\r\n" + 
"\r\n" + 
"IBM SPSS Products: Text Analytics\r\n" + 
"\r\n" + 
"(C) Copyright IBM Corp. 2003, 2011\r\n" + 
"\r\n" + 
"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" + 
"Schedule Contract with IBM Corp.\r\n" + 
"\r\n")



/**
 * This is the rosetta java bean generated from the Spss Markup
 * Language metamodel. This bean class stores the content of the marshalled
 * object
 */
public class SPSSMLDescriptorsBean {
	/**
	 * Operator codes that toUserFormR compares against op to choose the separator and brackets;
	 * any other value, including the empty default, is shown with the '|' separator.
	 */
	public static final String OP_AND = "AND";
	public static final String OP_OR = "OR";
	public static final String OP_NAND = "NAND";
	public static final String OP_NOR = "NOR";
	public static final String OP_NOT = "NOT";
	public static final String OP_SEQUENCE = "SEQUENCE";
	public static final String OP_TL = "TL";


	private boolean extracted = false;

	
	/**
	 * Holds leaf descriptor beans and nested groups in the order they were added with addToRule;
	 * descripts and descriptors may hold more entries than this list.
	 */
	private List <Object> ruleOrder = new ArrayList <Object> ();
	
	private String id = "";
	private String descs = "";
	public String op = "";
	private int nbD = 0;
	private boolean isScoringDescriptor = false;
	private String scope = "";
	public int userDefined;
	public int validated;
	public int displayAsRule = 0;
	public List <AbstractSPSSMLDescriptorBean> descripts = new ArrayList<AbstractSPSSMLDescriptorBean>();
	public List <SPSSMLDescriptorsBean> descriptors = new ArrayList<SPSSMLDescriptorsBean>();

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public int getUserDefined() {
		return userDefined;
	}

	public void setUserDefined(int userDefined) {
		this.userDefined = userDefined;
	}

	public int getValidated() {
		return validated;
	}

	public void setValidated(int validated) {
		this.validated = validated;
	}
	
	public int getDisplayAsRule() {
		return displayAsRule;
	}
	
	public void setDisplayAsRule(int displayAsRule) {
		this.displayAsRule = displayAsRule;
	}

	/**
	 * The same object is kept in descripts and, when addToRule is true, also in ruleOrder, so
	 * changes to it show in both.
	 */
	public void addDescript(AbstractSPSSMLDescriptorBean b, boolean addToRule) {
		this.descripts.add(b);
		if (addToRule) ruleOrder.add(b);
	}
	
	public List<SPSSMLDescriptorsBean> getDescriptors() {
		return descriptors;
	}

	/**
	 * Replaces only the descriptors list; ruleOrder keeps its entries, so output methods are
	 * unaffected.
	 */
	public void setDescriptors(List<SPSSMLDescriptorsBean> descriptors) {
		this.descriptors = descriptors;
	}

	public void addDescriptor(SPSSMLDescriptorsBean bean, boolean addToRule) {
		this.descriptors.add(bean);
		if (addToRule) ruleOrder.add(bean);
	}
	
	public List<AbstractSPSSMLDescriptorBean> getDescripts() {
		return descripts;
	}
	public void setDescripts(List<AbstractSPSSMLDescriptorBean> descripts) {
		this.descripts = descripts;
	}
	
	public boolean isExtracted() {
		return extracted;
	}
	public void setExtracted(boolean extracted) {
		this.extracted = extracted;
	}
	
	public String getScope() {
		return scope;
	}
	
	public void setScope(String scope) {
		this.scope = scope;
	}

	
	public List<Object> getRuleOrder() {
		return this.ruleOrder;
	}

	public int getNbD() {
		return nbD;
	}
	
	/**
	 * Any call marks the group as scoring, even with a count of zero.
	 */
	public void setNbD(int nbD) {
		this.nbD = nbD;
		this.isScoringDescriptor = true;
	}

	public boolean isScoringDescriptor() {
		return isScoringDescriptor;
	}

	public void setScoringDescriptor(boolean isScoringDescriptor) {
		this.isScoringDescriptor = isScoringDescriptor;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	public String getDescs() {
		return descs;
	}

	
	/**
	 * Splits descs at commas not preceded by a backslash and trims each piece. For example, "a\,b,
	 * c" gives ["a,b", "c"] either way. With removeBackslashes false, backslashes before other
	 * characters are kept, so "x\y" stays "x\y"; with true every backslash is dropped, giving
	 * "xy". An empty descs returns null rather than an empty list.
	 */
	public ArrayList<String> getDescriptorsList(boolean removeBackslashes) {
		if (descs.isEmpty()) return null;
		ArrayList<String> lDescs = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		boolean backslash=false;
		for (int ii=0; ii<descs.length(); ii++) {
			char c = descs.charAt(ii);
			switch(c) {
			case ',': 
				if (!backslash) {
					lDescs.add(sb.toString().trim());
					sb.setLength(0);
				} else {
					// Removes the backslash appended just before, so an escaped comma keeps only
					// the comma.
					if (!removeBackslashes && sb.length()>0) sb.setLength(sb.length()-1);
					sb.append(c);
				}
				backslash=false;
				break;
			case '\\': 
				backslash=true; 
				if (!removeBackslashes) sb.append(c);
				break;
			default: 
				sb.append(c);
				backslash=false;
			break;
			}
			
		}
		// A trailing comma leaves nothing here, so "a," gives ["a"], but "a, " adds an empty
		// trimmed piece and gives ["a", ""].
		if (sb.length() != 0) lDescs.add(sb.toString().trim());
		return lDescs;
	}
	
	public void setDescs(String descs) {
		this.descs = descs;
	}


	public static enum DescriptorType {
		TERM, TYPE, SD, OTHER
	}

	/**
	 * A non-static inner class, so each pair is created from an enclosing bean instance.
	 */
	public class FormTypePair {
		public String form;
		public DescriptorType type;
	}
	
	/**
	 * Builds one pair per ruleOrder entry. Term pairs are added even when the form is empty,
	 * leaving form null, while nested groups are added only with a non-empty form, and entries of
	 * other types are skipped.
	 */
	public List<FormTypePair> toUserForms() {
		  
		List<Object> descriptors = getRuleOrder();
		List<FormTypePair> userForms = new ArrayList<FormTypePair>();
		for (Object descriptor : descriptors) {
		    FormTypePair pair = new FormTypePair();
		    if (descriptor instanceof SPSSMLTermDescriptorBean) {
		    	SPSSMLTermDescriptorBean tdBean = (SPSSMLTermDescriptorBean) descriptor;
		    	String userForm = tdBean.toUserForm();
		    	if (!userForm.isEmpty()) {
		    		pair.form = userForm;
		    	}
		    	pair.type = DescriptorType.TERM;
		    	userForms.add(pair);
		    	continue;
		    }
		    if (descriptor instanceof SPSSMLTypeDescriptorBean) {
		    	SPSSMLTypeDescriptorBean ydBean = (SPSSMLTypeDescriptorBean) descriptor;
		    	pair.form = ydBean.toUserForm();
		    	pair.type = DescriptorType.TYPE;
		    	userForms.add(pair);
		    	continue;
		    }
		    if (descriptor instanceof SPSSMLWildCardDescriptorBean) {
		    	SPSSMLWildCardDescriptorBean wcBean = (SPSSMLWildCardDescriptorBean) descriptor;
		    	pair.form = wcBean.toUserForm();
		    	pair.type = DescriptorType.SD;
		    	userForms.add(pair);
		    	continue;
		    }
		    if (descriptor instanceof SPSSMLDescriptorsBean) {
		    	SPSSMLDescriptorsBean descriptorsBean = (SPSSMLDescriptorsBean) descriptor;
		    	String userForm = descriptorsBean.toUserForm();
		    	if (!userForm.isEmpty()) {
		    		pair.form = userForm;
			    	pair.type = DescriptorType.OTHER;
		    		userForms.add(pair);
		    	}
		    }
		}
		return userForms;
	}
	
	/**
	 * Returns one string per ruleOrder entry, using "" for entries of unknown type, so index i
	 * always matches ruleOrder entry i.
	 */
	public List<String> toUserFormList() {
		List<String> userForms = new ArrayList<String>();
		for (Object descriptor : ruleOrder) {
		    String userForm = "";
			if (descriptor instanceof SPSSMLTermDescriptorBean) {
		    	userForm = ((SPSSMLTermDescriptorBean)descriptor).toUserForm();
		    } else if (descriptor instanceof SPSSMLTypeDescriptorBean) {
		    	userForm = ((SPSSMLTypeDescriptorBean)descriptor).toUserForm();
		    } else if (descriptor instanceof SPSSMLWildCardDescriptorBean) {
		    	userForm = ((SPSSMLWildCardDescriptorBean)descriptor).toUserForm();
		    } else if (descriptor instanceof SPSSMLDescriptorsBean) {
		    	userForm = ((SPSSMLDescriptorsBean)descriptor).toUserForm();
		    }
		    userForms.add( userForm );
		}
		return userForms;
	}

	public String toUserForm() {
		StringBuilder sb = new StringBuilder();
	    toUserFormR(sb,State.OTHER);
	    return sb.toString();
	}

	/**
	 * SEQ tells a nested group that it sits directly inside a TL group, which suppresses its own
	 * round brackets.
	 */
	private static enum State {
		SEQ, OTHER}
	
	/**
	 * Appends this group's form to sb and returns the whole builder content, not only the part
	 * added. The separator is '&' for AND, '+' for SEQUENCE and '|' otherwise. TL always wraps in
	 * [ ], and round brackets appear only with more than one child and not under TL. For example,
	 * OR over terms a and b gives "(a|b)", NOT over a gives "!(a)", TL over a SEQUENCE of a and b
	 * gives "[a+b]", and a SEQUENCE with the single child a gives "a+.".
	 */
	private String toUserFormR(StringBuilder sb, State state) {

		char displayOp = '|';
		char leftBracket  = (state == State.SEQ) ? 0 : '(';
		char rightBracket = (state == State.SEQ) ? 0 : ')';
		// Only a TL group passes SEQ to its children; every other group passes OTHER, so
		// suppression reaches one level only.
		state = State.OTHER;

		if (op.equals(OP_NOT)) {
			sb.append('!');
			sb.append('(');
		} else if (op.equals(OP_AND)) {
			displayOp = '&';
		} else if (op.equals(OP_SEQUENCE)) {
			displayOp = '+';
			leftBracket = 0;
			rightBracket = 0;
		} else if (op.equals(OP_TL)) {
			leftBracket = '[';
			rightBracket = ']';
			state = State.SEQ;
		}

		// Square brackets are printed even for one child, while round brackets need at least two
		// children; a zero bracket means none.
		if ((leftBracket=='[' || ruleOrder.size() > 1) && leftBracket != 0) {
			sb.append(leftBracket);
		}
		int i=0;
		for (Object descriptor : ruleOrder) {

			// Puts the separator before every child except the first.
			if (i++ > 0) sb.append(displayOp);

			
			if (descriptor instanceof SPSSMLTermDescriptorBean) {
				((SPSSMLTermDescriptorBean)descriptor).toUserForm(sb);
			} else if (descriptor instanceof SPSSMLTypeDescriptorBean) {
				((SPSSMLTypeDescriptorBean)descriptor).toUserForm(sb);
			} else if (descriptor instanceof SPSSMLWildCardDescriptorBean) {
				((SPSSMLWildCardDescriptorBean)descriptor).toUserForm(sb);
			} else if (descriptor instanceof SPSSMLDescriptorsBean) {			
				((SPSSMLDescriptorsBean)descriptor).toUserFormR(sb,state);
			}
		}

		if ((rightBracket==']' || ruleOrder.size() > 1) && rightBracket != 0) {
			sb.append(rightBracket);
		}

		if (op.equals(OP_NOT)) {
			sb.append(')');
		}
		
		// A sequence with a single element is marked by appending "+.".
		if (op.equals(OP_SEQUENCE) && ruleOrder.size()==1) {
			sb.append(displayOp);
			sb.append('.');
		}

		return sb.toString();
	}

	
	/**
	 * write down the spssml for this descriptor
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		this.write(buf);
		return buf.toString();
	}

	/**
	 * write down the descriptors in <buf>
	 * @param buf
	 */
	public void write(StringBuffer buf) {
		buf.append("<descriptors");

		if (this.getOp() != null && this.getOp().length() > 0) {
			buf.append(" op=\"" + this.getOp() + "\"");
		}
		if (this.getId() != null && this.getId().length() > 0) {
			buf.append(" id=\"" + XMLUtils.encodeHTMLCharacters(this.getId()) + "\"");
		}
		if (this.getDescs() != null && this.getDescs().length() > 0) {
			buf.append(" descs=\"" + XMLUtils.encodeHTMLCharacters(this.getDescs()) + "\"");
		}
		if (this.getScope() != null && this.getScope().length() > 0) {
			buf.append(" scope=\"" + this.getScope() + "\"");
		}
		if (this.getValidated() > 0) {
			buf.append(" validated=\"" + this.getValidated() + "\"");
		}
		if (this.getUserDefined() > 0) {
			buf.append(" userDefined=\"" + this.getUserDefined() + "\"");
		}
		if (this.getDisplayAsRule() > 0) {
			buf.append(" displayAsRule=\"" + this.getDisplayAsRule() + "\"");
		}
		buf.append(">\n");
		Iterator<Object> ruleOrderIterator = getRuleOrder().iterator();
		while (ruleOrderIterator.hasNext()) {
			Object o = ruleOrderIterator.next();
			if (o != null) {
				if (o instanceof AbstractSPSSMLDescriptorBean) {
					((AbstractSPSSMLDescriptorBean) o).write(buf);
				} else {
					((SPSSMLDescriptorsBean) o).writeDescriptor(buf, true);
				}
			}
		}
		buf.append("</descriptors>\n");
	}
	
	/**
	 * Emits the same element as write for a nested group, but does not skip null entries in
	 * ruleOrder.
	 */
	private void writeDescriptor(StringBuffer buf, boolean rule) {
		buf.append("<descriptors");

		if (this.getOp() != null && this.getOp().length() > 0) {
			buf.append(" op=\"" + this.getOp() + "\"");
		}
		if (this.getId() != null && this.getId().length() > 0) {
			buf.append(" id=\"" + XMLUtils.encodeHTMLCharacters(this.getId()) + "\"");
		}
		if (this.getDescs() != null && this.getDescs().length() > 0) {
			buf.append(" descs=\"" + XMLUtils.encodeHTMLCharacters(this.getDescs()) + "\"");
		}
		if (this.getScope() != null && this.getScope().length() > 0) {
			buf.append(" scope=\"" + this.getScope() + "\"");
		}
		if (this.getValidated() > 0) {
			buf.append(" validated=\"" + this.getValidated() + "\"");
		}
		if (this.getUserDefined() > 0) {
			buf.append(" userDefined=\"" + this.getUserDefined() + "\"");
		}
		if (this.getDisplayAsRule() > 0) {
			buf.append(" displayAsRule=\"" + this.getDisplayAsRule() + "\"");
		}
		buf.append(">\n");
		Iterator<Object> ruleOrderIterator = getRuleOrder().iterator();
		while (ruleOrderIterator.hasNext()) {
			Object o = ruleOrderIterator.next();
			if (o instanceof AbstractSPSSMLDescriptorBean) {
				((AbstractSPSSMLDescriptorBean) o).write(buf);
			} else {
				((SPSSMLDescriptorsBean) o).writeDescriptor(buf, true);
			}
		}
		buf.append("</descriptors>\n");
	}
}
