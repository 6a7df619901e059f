/*
 * Converts the rule editor's GHRule objects into a Drools rule-set XML config. Each enabled rule
 * becomes two Drools rules: one that trips its trigger and runs the trigger actions, and one with
 * a _clear suffix that clears the trigger and runs the clear actions. Both share the same
 * parameters: one per distinct agent of the trigger conditions, plus a triggerControl agent. Both
 * compute the same unique trigger name from those agents. Consequence code is assembled from each
 * action's generated Java, then its %%agent.counter%% tags are rewritten into counter lookups.
 */
package com.talnoro.ghviewer.rules;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.config.SimpleXMLElementConfig;
import com.talnoro.ghviewer.rules.server.managers.agent.triggerControl.TriggerControlAgent;
import com.talnoro.ghviewer.rules.server.utils.AgentFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class GHDroolsFormatter
{
	private static final String CONFIG_RULESET_NAME = "bls";
	private static final String IDENTIFIER_TIGGER_CONTROL = "triggerControl";

	public GHDroolsFormatter()
	{
		super();
	}

	/**
	 * Rules are read in vector order and disabled ones are left out entirely, so a disabled rule
	 * gets neither its trigger rule nor its clear rule. Every element is cast to GHRule.
	 */
	public static Config convertToConfig(Vector p_rules)
	{
		SimpleXMLConfig config = X_createRootNode();

		Iterator itrRules = p_rules.iterator();
		while (itrRules.hasNext() == true)
		{
			GHRule rule = (GHRule)itrRules.next();

			// Only store out rules which have been enabled.
			if (rule.isDisabled() == false)
				X_formatRule(rule, config);
		}

		return config;
	}

	/**
	 * Gives the XML for a rule set with no rules: only the root element and its namespace
	 * attributes.
	 */
	public static String saveEmptyState()
	{
		SimpleXMLConfig config = X_createRootNode();
		String xml = config.toString();
		return xml;
	}

	private static SimpleXMLConfig X_createRootNode()
	{
		SimpleXMLConfig config = new SimpleXMLConfig();
		config.setName( "rule-set" );
		config.setString( "name", CONFIG_RULESET_NAME);
		config.setString( "xmlns", "http://drools.org/rules" );
		config.setString( "xmlns:java", "http://drools.org/semantics/java" );
		config.setString( "xmlns:xs", "http://www.w3.org/2001/XMLSchema-instance" );
		config.setString( "xs:schemaLocation", "http://drools.org/rules rules.xsd http://drools.org/semantics/java java.xsd" );

		return config;
	}

	/**********************************************************************/

	private static String X_addParameterElements(SimpleXMLConfig p_triggerConfig, SimpleXMLConfig p_clearConfig, GHRule p_rule, HashMap ruleParameters)
	{
		// Fills ruleParameters with agent name to agent class and writes one parameter element per
		// entry into both rules. It returns the Java expression for the trigger's unique name:
		// with agents a and b this is a.getCounter( "mrv_key" ) + b.getCounter( "mrv_key" ), in
		// HashMap iteration order.
		String uniqueName = "";

		// First add in any parameters to the rule so that the conditions and consequences can reference the agents
		Iterator itrConditions = p_rule.getTriggerConditions().iterator();
		while (itrConditions.hasNext() == true)
		{
			GHRuleCondition condition = (GHRuleCondition)itrConditions.next();
			String subsourceId = condition.getSubsourceIdName();
			String agentName = AgentFactory.getAgentName(subsourceId);
			String agentClass = AgentFactory.getAgentClass(subsourceId);
			// Conditions whose subsources map to the same agent name collapse into one entry, so
			// each agent is declared once.
			ruleParameters.put(agentName, agentClass);
		}

		// Add the details to the XML document
		Iterator itr = ruleParameters.entrySet().iterator();
		while (itr.hasNext() == true)
		{
			Map.Entry entry = (Map.Entry)itr.next();
			String paramId = (String)entry.getKey();
			String paramClass = (String)entry.getValue();
			SimpleXMLConfig paramElement = new SimpleXMLConfig();
			paramElement.setName("parameter");
			paramElement.setString("identifier", paramId);
			paramElement.addChild(new SimpleXMLElementConfig("class", paramClass));
			p_triggerConfig.addChild(paramElement);
			p_clearConfig.addChild(paramElement);

			uniqueName += paramId + ".getCounter( \"" + "mrv_key" + "\" )";
			if (itr.hasNext() == true)
				uniqueName += " + ";
		}
		// Now add the reference to the trigger control agent
		SimpleXMLConfig paramElement = new SimpleXMLConfig();
		paramElement.setName("parameter");
		paramElement.setString("identifier", IDENTIFIER_TIGGER_CONTROL);
		// Declared as a class-field of TriggerControlAgent whose name field has the rule name as
		// its value, in both the trigger rule and the clear rule.
		SimpleXMLElementConfig classField = new SimpleXMLElementConfig("class-field",TriggerControlAgent.class.getName());
		classField.setString("field", "name");
		classField.setString("value", p_rule.getName());
		paramElement.addChild(classField);
		p_triggerConfig.addChild(paramElement);
		p_clearConfig.addChild(paramElement);

		return uniqueName;
	}

	/**********************************************************************/

	private static void X_addConditions(SimpleXMLConfig p_triggerConfig, SimpleXMLConfig p_clearConfig, GHRule p_rule, String p_uniqueName)
	{
		// Add in the trigger check to make sure we don't clear a trigger which will never be tripped.
		p_clearConfig.addChild( new SimpleXMLElementConfig ("java:condition", IDENTIFIER_TIGGER_CONTROL + ".isTriggered( " + p_uniqueName + ")"));

		// 1 - trigger conditions
		Iterator itrConditions = p_rule.getTriggerConditions().iterator();
		// Each trigger condition adds its own java:condition element, so the trigger rule fires
		// only when all of them hold.
		while (itrConditions.hasNext() == true)
		{
			GHRuleCondition condition = (GHRuleCondition)itrConditions.next();
			p_triggerConfig.addChild( new SimpleXMLElementConfig ("java:condition", condition.getConditionCode()));
		}

		// 2 - clear conditions
		itrConditions = p_rule.getClearConditions().iterator();
		while (itrConditions.hasNext() == true)
		{
			GHRuleCondition condition = (GHRuleCondition)itrConditions.next();
			// Clear conditions follow the isTriggered check added above, so the clear rule also
			// requires the trigger to be tripped.
			p_clearConfig.addChild( new SimpleXMLElementConfig ("java:condition", condition.getConditionCode()));
		}
	}

	/**********************************************************************/

	private static void X_addConsequenceActions(SimpleXMLConfig p_triggerConfig, SimpleXMLConfig p_clearConfig, GHRule p_rule,
												String p_uniqueName, HashMap p_ruleParameters)
	{
		int newLineIndent = 3;

		//------------------------------------------------------------------------------------------
		// TRIP TRIGGER

		StringBuffer triggerBuffer = new StringBuffer();

		// Construct the full name of the trigger
		//  and pass it to the trigger control agent.
		triggerBuffer.append("String uniqueName = " + p_uniqueName + "; ");
		// Signal to the trigger control agent that the trigger has been tripped
		triggerBuffer.append( TriggerControlAgent.TriggerDetails.class.getName() + " triggerDetails = " +
						IDENTIFIER_TIGGER_CONTROL + ".tripTrigger( uniqueName );");

		// the for each block for each action
		Iterator itrActions = p_rule.getTriggerActions().iterator();
		// Counts trigger actions from zero to build per-action keys: for rule cpu, the second
		// action is checked under uniqueName + "cpu_action_1".
		int actionCount = 0;
		while (itrActions.hasNext() == true)
		{
			GHRuleAction action = (GHRuleAction)itrActions.next();

			int maxPerformTimes = action.getMaxPerformTimes();
			int minTriggerTrips = action.getMinTriggerTrips();
			int escalatePeriod = action.getEscalationPeriod();

			// Format = if( triggerControl.testForAction( triggerDetails, uniqueName + "action_id_goes_here", 1, 1, 60000 ) ) {
			triggerBuffer.append(	"if( " + IDENTIFIER_TIGGER_CONTROL + ".testForAction( triggerDetails, uniqueName + \"" +
						p_rule.getName() + "_action_" + actionCount + "\", " + maxPerformTimes + ", " + minTriggerTrips + ", " + escalatePeriod + ") ) { ");

			// The action's code goes inside the if block opened above. It runs only when
			// testForAction, given the action's max perform times, minimum trips and escalation
			// period, returns true.
			action.getActionCode(newLineIndent, triggerBuffer);

			triggerBuffer.append("}");

			actionCount++;
		}

		// now replace any tags with their appropriate values
		triggerBuffer = X_replaceTags(triggerBuffer, p_ruleParameters);

		// Add the actions to the consequences
		p_triggerConfig.addChild( new SimpleXMLElementConfig ("java:consequence", triggerBuffer.toString()));

		//------------------------------------------------------------------------------------------
		// CLEAR TRIGGER

		StringBuffer clearBuffer = new StringBuffer();
		// Construct the full name of the trigger
		//  and pass it to the trigger control agent.
		clearBuffer.append("String uniqueName = " + p_uniqueName + "; ");
		// Signal to the trigger control agent that the trigger has been cleared
		clearBuffer.append(	IDENTIFIER_TIGGER_CONTROL + ".clearTrigger( uniqueName );");

		// the for each block for each action
		itrActions = p_rule.getClearActions().iterator();
		while (itrActions.hasNext() == true)
		{
			GHRuleAction action = (GHRuleAction)itrActions.next();
			// Clear actions have no guard; they run one after another, straight after
			// clearTrigger.
			action.getActionCode(newLineIndent, clearBuffer);
		}

		// now replace any tags with their appropriate values
		clearBuffer = X_replaceTags(clearBuffer, p_ruleParameters);

		p_clearConfig.addChild( new SimpleXMLElementConfig ("java:consequence", clearBuffer.toString()));
	}

	/**********************************************************************/

	private static StringBuffer X_replaceTags(StringBuffer triggerBuffer, HashMap p_validParams)
	{
		// Scans for %%agent.counter%% tags and replaces each one with text that closes the
		// enclosing string literal, appends agent.getCounter( "counter" ) and reopens the literal.
		// So "Load %%a.cpu%%" becomes "Load " + a.getCounter( "cpu" ) + " ".
		String TAG_MARKER = "%%";
		String TAG_SEPARATOR = ".";
		String SPACE = " ";

		int indexFirstMarker = 0;
		int indexSecondMarker = 0;
		int indexSeparator = 0;
		int indexSpace = 0;

		int indexCurPos = 0;

		StringBuffer result = new StringBuffer();
		while ((indexFirstMarker = triggerBuffer.indexOf(TAG_MARKER, indexCurPos)) >= 0)
		{
			result.append(triggerBuffer.substring(indexCurPos, indexFirstMarker));

			// OK Found the first marker
			indexCurPos = indexFirstMarker;

			// look for the next one
			indexSecondMarker = triggerBuffer.indexOf(TAG_MARKER, indexFirstMarker + TAG_MARKER.length());
			// Without a closing marker the loop stops with indexCurPos still on the opening
			// marker, so the rest of the buffer from there is copied unchanged.
			if (indexSecondMarker < 0)
				break;

			// Ok both the markers have been located, now make sure that the tag separator lies
			//  before the second marker and that no space comes before it, as we want to process the following:
			// %%ident1.counter1%%
			indexSeparator = triggerBuffer.indexOf(TAG_SEPARATOR, indexCurPos);
			indexSpace = triggerBuffer.indexOf(SPACE, indexCurPos);
			// A tag is used only if a dot lies between the markers and the next space comes at or
			// after the closing marker. Otherwise the text up to the closing marker is copied and
			// that marker is tried as the next opening one. With no later space at all, indexSpace
			// is -1 and the tag is copied as it is.
			if ( (indexSeparator < 0) ||
					(indexSeparator > indexSecondMarker) ||
					(indexSpace < indexSecondMarker) )
			{
				// One of the markers must have been found in error
				// Skip onto the next tag
				result.append(triggerBuffer.substring(indexCurPos, indexSecondMarker));
				indexCurPos = indexSecondMarker;
				continue;
			}

			String counterName = null;
			String agentName = null;

			// extract the identifier
			int nameStart = indexFirstMarker + TAG_MARKER.length();
			int nameEnd = indexSeparator;
			if (nameEnd > nameStart)
				agentName = triggerBuffer.substring(nameStart, nameEnd);

			// now extract the counter name
			nameStart = indexSeparator + 1;
			nameEnd = indexSecondMarker;
			if (nameEnd > nameStart)
				counterName = triggerBuffer.substring(nameStart, nameEnd);

			// missed out the name then ignore the tag
			if ( (agentName == null) || (counterName == null) )
			{
				// A tag with an empty agent or counter part, such as %%.cpu%% or %%a.%%, is left
				// as it was.
				result.append(triggerBuffer.substring(indexCurPos, indexSecondMarker));
				indexCurPos = indexSecondMarker;
				continue;
			}

			String replaceText;
			// Only agent names declared as parameters of this rule are accepted; any other name is
			// replaced by visible INVALID TAG text instead of code.
			if (p_validParams.containsKey(agentName) == false)
				replaceText = "(INVALID TAG: " + TAG_MARKER + agentName + TAG_SEPARATOR + counterName + TAG_MARKER + ") ";
			else
			{
				replaceText = "\" + " + agentName + ".getCounter( \"" + counterName + "\" ) + \" ";
			}

			result.append(replaceText);

			// move the index onto after the second marker
			indexCurPos = indexSecondMarker + TAG_MARKER.length();
		}

		result.append(triggerBuffer.substring(indexCurPos));

		return result;
	}

	/**********************************************************************/

	private static void X_formatRule(GHRule p_rule, Config p_ruleConfig)
	{
		// This method will add in 2 rules for the given rule
		//	Rule 1 - This will contain all the trigger conditions, along with the trigger actions
		//	Rule 2 - This will contain all the clear conditions, along with the clear actions

		//*****************
		// 1 - Trigger rule
		//*****************
		SimpleXMLConfig triggerConfig = new SimpleXMLConfig();
		// Both rules are built side by side because each helper writes to the trigger rule and the
		// clear rule in one pass. Parameters must come first, since the conditions and
		// consequences use the unique name and the map they produce.
		triggerConfig.setName("rule");
		triggerConfig.setString("name", p_rule.getName());

		//*****************
		// 2 - Clear rule
		//*****************
		SimpleXMLConfig clearConfig = new SimpleXMLConfig();
		clearConfig.setName("rule");
		// The _clear suffix keeps the clear rule's name distinct from the trigger rule's within
		// the rule set.
		clearConfig.setString("name", p_rule.getName() + "_clear");

		HashMap ruleParameters = new HashMap();

		// 1 - parameter elements
		String uniqueName = X_addParameterElements(triggerConfig, clearConfig, p_rule, ruleParameters);

		// 2 - conditions
		X_addConditions(triggerConfig, clearConfig, p_rule, uniqueName);

		// 3 - consequence actions
		X_addConsequenceActions(triggerConfig, clearConfig, p_rule, uniqueName, ruleParameters);

		// Now attach the trigger and clear rules to the root node
		p_ruleConfig.addChild(triggerConfig);
		p_ruleConfig.addChild(clearConfig);
	}
}
