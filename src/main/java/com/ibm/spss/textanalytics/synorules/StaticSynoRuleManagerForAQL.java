/*
 * Builds rule managers that map follower terms to their lead terms and keeps them in a static
 * table. The table is keyed by the size of the follow-to-lead map each manager was built from.
 * init must run before getLead can use a given size. A later init with a map of the same size
 * replaces the earlier manager.
 */
package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class StaticSynoRuleManagerForAQL {

    private final static Logger log = Logger.getLogger(StaticSynoRuleManagerForAQL.class);

    private static Map<Integer, SynoRulesManager> size2synoManager = new HashMap<Integer, SynoRulesManager>();
    
    public static void init(Map<String,String> _mapFollow2Lead){
        SynoRulesManager synoRuleManager = new SynoRulesManager();
        try {
            // If the dictionary cannot be built, only a warning is logged. The manager is then
            // indexed without a dictionary, so no word is filtered out as ignorable.
            Dictionary myDictionary = new Dictionary(Language.en);
            synoRuleManager.getSynoRuleWordManager().setDictionary(myDictionary);
            synoRuleManager.getSynoRuleWordManager().setIgnoreHttp(true);
        } catch (GrouperException e) {
            log.warn("StaticSynoRuleManagerForAQL: SynoRuleWordManager not initialized with dictionnary");
        }
        for (String follow : _mapFollow2Lead.keySet()){
            String lead = _mapFollow2Lead.get(follow);
            synoRuleManager.addSimpleRule("!"+follow,  "!"+lead);        
            // The lead also gets a rule that maps it to itself. This means looking up a lead
            // counts as an applied rule, rather than falling through to the unchanged input.
            synoRuleManager.addSimpleRule("!"+lead,  "!"+lead);
        }
        size2synoManager.put(_mapFollow2Lead.size(),synoRuleManager);
    }
    
    /**
     * The follow string comes back unchanged when no manager is registered for this size, when the
     * result is null, or when no rule was applied.
     */
    public static String getLead(int size, String follow){
        SynoRulesManager synoRuleManager= size2synoManager.get(size);
        if (synoRuleManager != null) {
            SynoRulesManager.SynoRuleResult result = synoRuleManager.applySynoRules(follow);
            if (result!=null && result.nbRulesApplied > 0) {
                return result.form;
            }
        } 
        return follow;
    }
}
