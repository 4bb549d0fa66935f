package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Contains the (Tla) grammars rules needed for extracting meaningful elements
 * from a text
 * 
 *
 */
public class TlaMacroManager {
	
	private static final Logger log = Logger.getLogger(TlaMacroManager.class);
	
	boolean fisrt_time = true;
	
	
	/**
	 * Converts one SPSSML file for "en" into the relative directory "aql"; errors are only
	 * printed.
	 */
	public static void main(String[] args) {
		try {
			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream("C:\\Users\\exampleuser\\Documents\\spss_dicts\\extract_input.xml"), "UTF-8"));
			SPSSMLRawBean bean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();		
			xercesReader.readSPSSML(stream, bean);
			
			TlaMacroManager myTlaMacroManager = new TlaMacroManager();
            myTlaMacroManager.generateAqlFromSPSSML(bean, "en", "aql", false);
            
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		} catch (ConverterException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 
	 * 
	 * generate the QUASI aql code related to the ORDERED macros
	 * 
	 * @param bean
	 * @param lang
	 * @param outputDir
	 * @param isTypeReassignment 
	 * @throws IOException
	 * @throws ConverterException 
	 */
	public void generateAqlFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir, boolean isTypeReassignment) throws IOException, ConverterException {
		
		//first retrieve the macro list
		ArrayList<TlaMacro> lmacros = getMacrosFromSPSSML(bean, lang);
		// The types are needed both to order the macros and to write them, so they are fetched
		// once and passed to both steps.
		Set<String> availableTypes = UserTermsManager.getTypesFromSPSSMLTolerantWithUnknowTypes(bean, lang);
		//reorder the macros
		ArrayList<TlaMacro> lOrderedMacros = getOrderedMacrosByDependencies(lmacros, availableTypes);
		
		
		//create the file reference based on the output dir
		String dir = outputDir+"/textAnalytics/src/tla_"+lang;
		File file = new File(dir);
		// Creates the whole tla_{lang} chain if needed; an existing output file is overwritten.
		file.mkdirs();
		// Example: outputDir "aql", lang "en" with reassignment gives
		// aql/textAnalytics/src/tla_en/tlamacros_typeReassign_en.aql; without the flag
		// typeReassign_ is dropped, so both files can sit in one directory.
		String path = dir +"/tlamacros_"+ (isTypeReassignment?"typeReassign_":"") + lang + ".aql";
		BufferedWriter aql = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(path),"UTF-8"));
	
		try {
		//then write the aql of the ordered macros
		this.generateAql(aql,lang,lOrderedMacros, availableTypes, bean, isTypeReassignment);
		
		} finally {
			aql.close();
		}
	}
	
	
	/**
	 * Returns a set of ordered Macros be reordering a set of Macros)
	 * The goal of these methods is to avoid referencing macros that are not defined yet
	 * 
	 * @param lmacros
	 * @return
	 */
	private ArrayList<TlaMacro> getOrderedMacrosByDependencies(ArrayList<TlaMacro> lmacros, Set<String> availableTypes) throws ConverterException {
		
		// Rounds emit users before what they use, and the final reverse puts every macro after its
		// dependencies. Example: A uses B and B uses C gives rounds {A}, {B}, {C}, so A, B, C,
		// reversed to C, B, A.
		ArrayList<TlaMacro> result = new ArrayList<TlaMacro>();
		
		// A HashSet keeps each instance once, so a macro listed several times by
		// getMacrosFromSPSSML is ordered and written once. Macros freed in the same round come out
		// in hash order.
		Set<TlaMacro> lAllMacros = new HashSet<TlaMacro>(); //ie not yet processed
		Map<String,TlaMacro> mapMacros = new HashMap<String, TlaMacro>();//all macros available quick access with name
		for(TlaMacro macro : lmacros){
			lAllMacros.add(macro);
			mapMacros.put(macro.getName(), macro);
		}
		
		//till we have all macros in result
		while(!lAllMacros.isEmpty()){
			Set<TlaMacro> lMacroDependencies = new HashSet<TlaMacro>();
			// Each round sets aside the macros still used by some remaining macro; the others are
			// used by nobody left, so they can go after everything that remains.
			for(TlaMacro macro : lAllMacros){
				//get the macros used by this macro
				ArrayList<String> macroDepNames = macro.getDependencies(availableTypes);
				for(String mname: macroDepNames){
					// Names with no declared macro behind them are ignored, so they never hold a
					// macro back.
					if(mapMacros.get(mname)!=null)
						lMacroDependencies.add(mapMacros.get(mname));
				}
			}//any macro found in lMacroDependencies is really considered as a dependency (ie they come after in the origial set)
			Set<TlaMacro> temp = new HashSet<TlaMacro>();
			temp.addAll(lAllMacros);
			temp.removeAll(lMacroDependencies);
			
			//add the ones that are non needed by other
			for(TlaMacro macro : temp){
				result.add(macro);
			}
			
			
			// Only the macros still used go on to the next round. A macro whose dependencies
			// include its own name is never freed and ends in the cycle error.
			lAllMacros.clear();
			//no macro free of dependencies left: there is a cycle
			if(temp.isEmpty()){
				Iterator<TlaMacro> macroIt = lMacroDependencies.iterator();
				// Temp is empty only when every remaining macro is used by another remaining one,
				// so this set then equals the remaining set and cannot be empty; the name reported
				// is any of them, not necessarily one on the cycle itself.
				String badMacro = macroIt.next().getName();
				throw new ConverterException("Unauthorized cycling detected in Macros definition (macro's name="+badMacro+")");
			}
			
			//then refill  lAllMacros to process anew
			lAllMacros.addAll(lMacroDependencies);
		}
		
		//need to reverse
		Collections.reverse(result);
		return result;
	}
	
	
	/**
	 * load macros from a file
	 * 
	 * /!\ DOES NOT WORK
	 * 
	 * @param inputs
	 * @param macros
	 */
	private void loadMacrosFromNativeFile(String[] inputs,ArrayList<TlaMacro> macros){
		boolean bInValue = false; //indicates that the macro value may be mutli-lines
		TlaMacro currentMacro = null; //used to fill the value
		macros = new ArrayList<TlaMacro>();

		for(String line : inputs){
			if(line.startsWith("[macro]")){
				macros.add(new TlaMacro());
				currentMacro = macros.get(macros.size()-1); //retrieve last
				bInValue = false;//nope name should be next
			}else if (line.startsWith("[")){
				bInValue = false; //should never occures here...
				currentMacro = null;//should never occures here...
			}else if (line.startsWith("#")){
				bInValue = false; //comment
			}else if (currentMacro!=null){
				if(line.startsWith("name")){
					String[] s = line.split("=");
					currentMacro.setName(s[1].trim());
					bInValue = false; //name should be next
				}else if (line.startsWith("value")) {
					String[] s = line.split("=");
					currentMacro.setValue(s[1].trim());
					bInValue = true; //value may be written on several lines
				}else if (bInValue){
					currentMacro.setValue(currentMacro.getValue()+line.trim()); //need to check if it split multi-char elements
				}else{
					bInValue = false; //name should be next
					currentMacro = null;
				}
			}
		}
	}
	
	/**
	 * Read all Macros on the SPSSML file (it fetches them on the SPSSMLRawBean
	 * 
	 * @param bean
	 * @param lang
	 * 
	 * @return TlaMacro array
	 */
	public static ArrayList<TlaMacro> getMacrosFromSPSSML(SPSSMLRawBean bean, String lang){
		
		//list to populate
		ArrayList<TlaMacro> macros = new ArrayList<TlaMacro>();
		
		//extract all macros (tags "all" should be enough but we prefer be safe
		for(Iterator iterator = bean.getTextServices().iterator(); iterator.hasNext();){
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean)iterator.next();
			if(textServiceBean.getName().equalsIgnoreCase("Extractor")){
				for(Iterator iterator2 = textServiceBean.getDefGroups().iterator(); iterator2.hasNext();){
					SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean)iterator2.next();
					if(defGroupBean.getRole().equalsIgnoreCase("TLA")){
						for(Iterator iterator3 = defGroupBean.getDefGroups().iterator(); iterator3.hasNext();){
							SPSSMLDefGroupBean defGroup2Bean = (SPSSMLDefGroupBean)iterator3.next();
							if(defGroup2Bean.getRole().equalsIgnoreCase("MACRO")){
								for(Iterator iterator4 = defGroup2Bean.getDefs().iterator(); iterator4.hasNext();){
									SPSSMLDefBean defBean = (SPSSMLDefBean)iterator4.next();
																		
									TlaMacro tlaMacro = new TlaMacro();
									tlaMacro.setName(defBean.getName());
									
									//retrieve the value (they seems to be multilingual... or it's a tolerant to encoding erros
									//not the best code in term of semantic... but will do the job
									for(Iterator iterator5 = defBean.getVals().iterator(); iterator5.hasNext();){
										SPSSMLValBean valBean = (SPSSMLValBean)iterator5.next();
										tlaMacro.setValue(valBean.getV());//value are duplicated : not sure if it's accurate or not (it's the same !)
										
										// The same object is added once per value, so it appears
										// as many times as it has values and keeps the last one; a
										// def with no value is never added.
										macros.add(tlaMacro);
									}
								}
							}
						}
					}
				}
			}
		}
		
		return macros;
	}
	
	
	
	/**
	 * Produce the generated AQL
	 * 
	 * @param aql
	 * @param lang
	 * @param macros
	 * @param isTypeReassignment 
	 * @throws IOException
	 */
	private void generateAql(BufferedWriter aql,String lang, ArrayList<TlaMacro> macros, Set<String> availableTypes, SPSSMLRawBean bean, boolean isTypeReassignment) throws IOException {

		//add header
		aql.write("-- ----------------------------------------------");aql.newLine();
		aql.write("-- auto generated by TlaMacroManager::generateAql");aql.newLine();
		aql.write("-- ----------------------------------------------");aql.newLine();aql.newLine();
		aql.write("module tla_"+lang+";");aql.newLine();aql.newLine();
		
		//store the macros not declared but used in tla definition
		ArrayList<TlaMacro> unknownMacros = new ArrayList<TlaMacro>();
		Set<String> knownMacros = new HashSet<String>();
		for(TlaMacro macro : macros){
			knownMacros.add(macro.getName());
		}
		
		//check pattern macro usage
		TlaPatternManager tlaPatternManager;
		// The pattern source follows the same flag as the file name, so each file checks only the
		// references of its own kind of patterns.
		if(isTypeReassignment){
			tlaPatternManager = new TlaTypeReassignManager();
		}else{
			tlaPatternManager = new TlaPatternManager();
		}
		ArrayList<TlaPattern> ltlaPatterns = tlaPatternManager.getAllPatternsFromSPSSML(bean,availableTypes);
		for (TlaPattern tlaPattern : ltlaPatterns) {
			ArrayList<TlaGroup> lTlaGroups = tlaPattern.getTlaGroups();
			for (TlaGroup tlaGroup : lTlaGroups) {
				ArrayList<TlaSubExpr> lSubExprs = tlaGroup.getTlaSubExprs();
				for (TlaSubExpr subExpr : lSubExprs) {
					if(subExpr.isMacroRef()){
						// Drops the first character of the reference so the rest can be matched
						// against declared macro names.
						String macro = subExpr.getValue().substring(1);
						// Separator tags are excluded, so they never get a generated macro.
						if(!knownMacros.contains(macro) && !UserTermsManager.SET_SEPARATOR_TAGS.contains(macro)){
							log.warn("Macro '"+macro+"' not declared but used in TLA pattern "+tlaPattern.getName());
							TlaMacro fakeMacro = new TlaMacro();
							fakeMacro.setName(macro);
							fakeMacro.setValue("fake_"+macro);
							unknownMacros.add(fakeMacro);
							// Recording the name keeps a second reference to the same macro from
							// producing a second definition.
							knownMacros.add(macro);
						}
					}
					
				}
			}
		}
		
		//now actually generate code
		for(TlaMacro macro : unknownMacros){
			// Undeclared macros are written before the declared ones and stay outside the
			// dependency ordering; each gets the value "fake_" plus its name.
			macro.generateAql(aql, lang,availableTypes,isTypeReassignment);aql.newLine();aql.newLine();
		}
		
		for(TlaMacro macro : macros){
			macro.generateAql(aql, lang,availableTypes,isTypeReassignment);aql.newLine();aql.newLine();
		}
	}


	
	/**
	 * TODO No idea what to do when there is no tla patterns and no tla macros in delta.xml
	 * but so far I would say no
	 * 
	 * @param deltaBean
	 * @param lang
	 * @return
	 */
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang){
		ArrayList<TlaMacro> lmacros = getMacrosFromSPSSML(deltaBean, lang);
		// A delta holding at least one macro def with a value forces regeneration.
		if(!lmacros.isEmpty()){
			return true;
		}
		
		// Any type in the delta also forces regeneration, even with no macros. This uses the
		// strict type lookup, not the tolerant one used when generating.
		Set<String> availableTypes = UserTermsManager.getTypesFromSPSSML(deltaBean);
		if(!availableTypes.isEmpty()){
			return true;
		}
		
		
		return false;
	}
	
	
}
