/*
 * Maps microblock type names, matched without regard to letter case, to a record holding an
 * execution name and two descriptor strings, and answers lookups for each of those three values.
 * The table is filled once by a static initializer when the class is first used, and no code here
 * changes it afterwards. All three lookup methods take the same path: lowercase the given name,
 * fetch the entry, throw a checked Exception if nothing is stored, and otherwise return one field
 * of the entry. No call order is needed, because the table is complete before any lookup can run.
 */
package com.callazo.green.gcp;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers use the class name directly; an instance would add nothing,
 * since it has no state of its own.
 */
public class MicroblockRegistry
{
    /**
     * Raw Map from a lowercase type name to a MicroblockRegistryEntry. Because it is raw, every
     * read must cast the value back, as the getters do. All keys are stored in lowercase so that
     * the toLowerCase call in each getter can match them.
     */
    private static Map metadata;

	/**
	 * Runs once, when the JVM initializes the class and before any static method here can return.
	 * The JVM makes other threads wait until class initialization finishes, so no lookup sees a
	 * half-filled table.
	 */
	static
	{
		// Each put below adds one key. HashMap keeps one value per key, so a repeated key would
		// silently replace the earlier entry; a new type name has to differ from every existing
		// one unless a replacement is intended.
		metadata = new HashMap();
    
		metadata.put("selfdefined",                       		new MicroblockRegistryEntry("<none>" , "", ""));
		metadata.put("cbprogram",                       		new MicroblockRegistryEntry("CbProgram" , "", ""));
		// Entries in this group have an empty input descriptor and a one-letter output descriptor,
		// while the group after it is the reverse; the getters report each string exactly as
		// stored.
		metadata.put("m$baix1",                       		new MicroblockRegistryEntry("MbBAIx1" , "", "A"));
		metadata.put("m$bbix1",                       		new MicroblockRegistryEntry("MbBBIx1" , "", "D"));
		metadata.put("m$btlox1",                       		new MicroblockRegistryEntry("MbBTLOx1" , "", "A"));
		metadata.put("m$bptax1",                       		new MicroblockRegistryEntry("MbBPTAx1" , "", "A"));
		metadata.put("m$baox1",                       		new MicroblockRegistryEntry("MbBAOx1" , "A", ""));
		metadata.put("m$bbox1",                       		new MicroblockRegistryEntry("MbBBOx1" , "D", ""));
		metadata.put("m$bfmx1",                       		new MicroblockRegistryEntry("MbBFMx1" , "A", ""));
		metadata.put("m$bpwmx1",                       		new MicroblockRegistryEntry("MbBPWMx1" , "A", ""));
		// Descriptor strings can be long and mix letters with '-' characters. The getters neither
		// check nor reformat them, so their layout is entirely whatever the reader of these
		// strings expects.
		metadata.put("m$flowx1",                       		new MicroblockRegistryEntry("MbFlowx1" , "--DD-D-A-A", "-----------AAADD"));
		metadata.put("m$lstatx1",                       		new MicroblockRegistryEntry("MbLStatx1" , "--ADD", "------A-A-A"));
		// Both descriptors here, and for the next key, are the bracketed text <notused> instead of
		// a pattern of letters and dashes; getInputDescriptors and getOutputDescriptors hand that
		// text back like any other value.
		metadata.put("m$rs",                       		new MicroblockRegistryEntry("MbRS" , "<notused>", "<notused>"));
		metadata.put("m$rsf",                       		new MicroblockRegistryEntry("MbRSF" , "<notused>", "<notused>"));
		metadata.put("m$baf",                       		new MicroblockRegistryEntry("MbBAF" , "---DD-A-A-DA", "----------DA-AAA"));
		metadata.put("m$gaix1",                       		new MicroblockRegistryEntry("MbGAIx1" , "", "A"));
		metadata.put("m$gai2x1",                       		new MicroblockRegistryEntry("MbGAI2x1" , "", "A-D"));
		metadata.put("m$gbix1",                       		new MicroblockRegistryEntry("MbGBIx1" , "", "D"));
		metadata.put("m$gbi2x1",                       		new MicroblockRegistryEntry("MbGBI2x1" , "", "D-D"));
		metadata.put("m$anox1",                       		new MicroblockRegistryEntry("MbANOx1" , "A", ""));
		metadata.put("m$ano2x1",                       		new MicroblockRegistryEntry("MbANO2x1" , "A-D", ""));
		metadata.put("m$bnox1",                       		new MicroblockRegistryEntry("MbBNOx1" , "D", ""));
		metadata.put("m$bno2x1",                       		new MicroblockRegistryEntry("MbBNO2x1" , "D-D", ""));
		// From here through m$mbdev, seventeen keys share the exec name MbDisplay with empty
		// descriptors. The mapping is therefore many-to-one: an exec name cannot be turned back
		// into a single type name.
		metadata.put("m$mbai",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbbi",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbmsi",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbao",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbbo",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbmso",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbav",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbbv",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbmsv",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbcal",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbtrend",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		// Keys may contain more than one '$'. Lookups compare the whole lowercased string, so
		// m$mbsched$binary and m$mbsched$multistate are separate keys that happen to hold equal
		// values.
		metadata.put("m$mbsched$binary",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbsched$multistate",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbee",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbnc",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbprg",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		metadata.put("m$mbdev",                       		new MicroblockRegistryEntry("MbDisplay" , "", ""));
		// The four poll keys share MbPollx1 and the same descriptors, so every getter gives
		// identical results for any of them. For example, getOutputDescriptors("M$POLLAVG")
		// lowercases to m$pollavg and returns "A-D".
		metadata.put("m$polltot",                       		new MicroblockRegistryEntry("MbPollx1" , "", "A-D"));
		metadata.put("m$pollavg",                       		new MicroblockRegistryEntry("MbPollx1" , "", "A-D"));
		metadata.put("m$pollmin",                       		new MicroblockRegistryEntry("MbPollx1" , "", "A-D"));
		metadata.put("m$pollmax",                       		new MicroblockRegistryEntry("MbPollx1" , "", "A-D"));
		// Eleven keys from here to m$sysvar$seconds share MbSysvar, and the three after them share
		// MbSyssta; within each group the entries differ only by key.
		metadata.put("m$sysvar$oatemp",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$sysvar$oahumidity",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$sysvar$oaenthalpy",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$sysvar$time",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$sysvar$dayofweek",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$sysvar$dayofmonth",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$sysvar$minute",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$sysvar$hour",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$sysvar$month",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$sysvar$year",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$sysvar$seconds",                       		new MicroblockRegistryEntry("MbSysvar" , "", "A"));
		metadata.put("m$syssta$readcommlost",                       		new MicroblockRegistryEntry("MbSyssta" , "", "D"));
		metadata.put("m$syssta$writecommlost",                       		new MicroblockRegistryEntry("MbSyssta" , "", "D"));
		metadata.put("m$syssta$pointlocked",                       		new MicroblockRegistryEntry("MbSyssta" , "", "D"));
		// Parameter and constant keys resolve to just two exec names. Both suffixed variants,
		// together with m$part and m$constt, give MbParA, while m$parb and m$constb give MbParB.
		metadata.put("m$para$ieee",                       		new MicroblockRegistryEntry("MbParA" , "", "A"));
		metadata.put("m$para$sbyt",                       		new MicroblockRegistryEntry("MbParA" , "", "A"));
		metadata.put("m$parb",                       		new MicroblockRegistryEntry("MbParB" , "", "D"));
		metadata.put("m$part",                       		new MicroblockRegistryEntry("MbParA" , "", "A"));
		metadata.put("m$consta$ieee",                       		new MicroblockRegistryEntry("MbParA" , "", "A"));
		metadata.put("m$consta$sbyt",                       		new MicroblockRegistryEntry("MbParA" , "", "A"));
		metadata.put("m$constb",                       		new MicroblockRegistryEntry("MbParB" , "", "D"));
		metadata.put("m$constt",                       		new MicroblockRegistryEntry("MbParA" , "", "A"));
		metadata.put("m$bavpx1",                       		new MicroblockRegistryEntry("MbBAVPx1" , "", "A"));
		metadata.put("m$bbvpx1",                       		new MicroblockRegistryEntry("MbBBVPx1" , "", "D"));
		metadata.put("m$bmsvpx1",                       		new MicroblockRegistryEntry("MbBMSVPx1" , "", "A"));
		metadata.put("m$prime",                       		new MicroblockRegistryEntry("MbPrime" , "A", ""));
		metadata.put("m$statb",                       		new MicroblockRegistryEntry("MbStatB" , "D", ""));
		metadata.put("m$stata$ieee",                       		new MicroblockRegistryEntry("MbStatA" , "A", ""));
		metadata.put("m$statt",                       		new MicroblockRegistryEntry("MbStatA" , "A", ""));
		metadata.put("m$bbvsx1",                       		new MicroblockRegistryEntry("MbBBVSx1" , "D", ""));
		metadata.put("m$bavsx1",                       		new MicroblockRegistryEntry("MbBAVSx1" , "A", ""));
		metadata.put("m$bmsvsx1",                       		new MicroblockRegistryEntry("MbBMSVSx1" , "A", ""));
		metadata.put("m$bdtx1",                       		new MicroblockRegistryEntry("MbBDTx1" , "D", ""));
		metadata.put("m$batx1",                       		new MicroblockRegistryEntry("MbBATx1" , "A", ""));
		metadata.put("m$bdt2x1",                       		new MicroblockRegistryEntry("MbBDT2x1" , "DD", ""));
		metadata.put("m$bat2x1",                       		new MicroblockRegistryEntry("MbBAT2x1" , "AD", ""));
		metadata.put("m$setrt",                       		new MicroblockRegistryEntry("MbSetRT" , "D", "D"));
		metadata.put("m$eventx1",                       		new MicroblockRegistryEntry("MbEventx1" , "--D", ""));
		metadata.put("m$hist2",                       		new MicroblockRegistryEntry("MbHist2" , "A-D", "A--A"));
		metadata.put("m$peak2",                       		new MicroblockRegistryEntry("MbPeak2" , "A-DD", "A---A"));
		metadata.put("m$valy2",                       		new MicroblockRegistryEntry("MbValy2" , "A-DD", "-A--D"));
		metadata.put("m$rt",                       		new MicroblockRegistryEntry("MbRT" , "D-D", "A"));
		// These three setpoint keys share the exec name MbSetptx1, yet their input descriptors
		// differ and the third has a longer output descriptor. A caller that needs descriptors
		// must look them up by the exact key, not by exec name; the same holds for the three
		// MbSetp1x1 keys below.
		metadata.put("m$setptx1",                       		new MicroblockRegistryEntry("MbSetptx1" , "A--DAA", "A--A-A"));
		metadata.put("m$setptdx1",                       		new MicroblockRegistryEntry("MbSetptx1" , "AD-AAA", "A--A-A"));
		metadata.put("m$setptfx1",                       		new MicroblockRegistryEntry("MbSetptx1" , "AD-AAAAADD", "A--A-A-D"));
		metadata.put("m$setp1x1",                       		new MicroblockRegistryEntry("MbSetp1x1" , "AD-AA-D", "A--A-A-AA"));
		metadata.put("m$setp1dx1",                       		new MicroblockRegistryEntry("MbSetp1x1" , "AD-AAAD", "A--A-A-AA"));
		metadata.put("m$setp1fx1",                       		new MicroblockRegistryEntry("MbSetp1x1" , "AD-AAAAADD--AAD", "A---A-A-D-AA"));
		// m$bspt has the same input descriptor as m$setp1fx1, but a longer output descriptor and
		// an exec name of its own, MbBSpt.
		metadata.put("m$bspt",                       		new MicroblockRegistryEntry("MbBSpt" , "AD-AAAAADD--AAD", "A---A-A-D-AAAAAA"));
		metadata.put("m$bclockx1",                       		new MicroblockRegistryEntry("MbBClockx1" , "", "DA"));
		metadata.put("m$btloclockx1",                       		new MicroblockRegistryEntry("MbBClockx1" , "A", "-DA"));
		metadata.put("m$bmsclockx1",                       		new MicroblockRegistryEntry("MbBMSClockx1" , "", "AA"));
		metadata.put("m$setclr",                       		new MicroblockRegistryEntry("MbSetClr" , "DD", "--A"));
		metadata.put("m$setcl",                       		new MicroblockRegistryEntry("MbSetCl" , "D", ""));
		metadata.put("m$opt",                       		new MicroblockRegistryEntry("MbOpt" , "-AD", "A"));
		metadata.put("m$tstclr",                       		new MicroblockRegistryEntry("MbTstClr" , "A", "D"));
		metadata.put("m$zone",                       		new MicroblockRegistryEntry("MbZone" , "DAAAA", "-A-A"));
		// Both PID keys map to MbPID2. The second has one more leading '-' in each descriptor than
		// the first ("-ADA" against "ADA", "--A" against "-A"), so only the descriptors tell them
		// apart.
		metadata.put("m$pid2da",                       		new MicroblockRegistryEntry("MbPID2" , "ADA", "-A"));
		metadata.put("m$pid2ra",                       		new MicroblockRegistryEntry("MbPID2" , "-ADA", "--A"));
		metadata.put("m$ratio",                       		new MicroblockRegistryEntry("MbRatio" , "A", "---A"));
		metadata.put("m$ratiov",                       		new MicroblockRegistryEntry("MbRatioV" , "AAAAA", "-----A"));
		metadata.put("m$enth",                       		new MicroblockRegistryEntry("MbBulb" , "A-A", "-A"));
		metadata.put("m$dewp",                       		new MicroblockRegistryEntry("MbBulb" , "A-A", "-A"));
		metadata.put("m$wetb",                       		new MicroblockRegistryEntry("MbBulb" , "A-A", "-A"));
		// Each comparison comes in two forms. Keys ending in p map to MbTripP with a one-letter
		// input descriptor, and the others map to MbTrip with a two-letter one; all six give
		// output "D".
		metadata.put("m$ifeqp",                       		new MicroblockRegistryEntry("MbTripP" , "A", "D"));
		metadata.put("m$ifgtp",                       		new MicroblockRegistryEntry("MbTripP" , "A", "D"));
		metadata.put("m$ifltp",                       		new MicroblockRegistryEntry("MbTripP" , "A", "D"));
		metadata.put("m$ifeq",                       		new MicroblockRegistryEntry("MbTrip" , "AA", "D"));
		metadata.put("m$ifgt",                       		new MicroblockRegistryEntry("MbTrip" , "AA", "D"));
		metadata.put("m$iflt",                       		new MicroblockRegistryEntry("MbTrip" , "AA", "D"));
		metadata.put("m$dta",                       		new MicroblockRegistryEntry("MbDTA" , "D", "A"));
		metadata.put("m$atd",                       		new MicroblockRegistryEntry("MbATD" , "A", "D"));
		// Keys that share an exec name here do not share descriptors. m$hilimp has "--A" where
		// m$lolimp has "A", and m$losel has "A-A" where m$lolim has "AA".
		metadata.put("m$hilimp",                       		new MicroblockRegistryEntry("MbLimitP" , "--A", "--A"));
		metadata.put("m$lolimp",                       		new MicroblockRegistryEntry("MbLimitP" , "A", "A"));
		metadata.put("m$hilim",                       		new MicroblockRegistryEntry("MbLimit" , "AA", "A"));
		metadata.put("m$lolim",                       		new MicroblockRegistryEntry("MbLimit" , "AA", "A"));
		metadata.put("m$hiselp",                       		new MicroblockRegistryEntry("MbLimitP" , "A", "A"));
		metadata.put("m$loselp",                       		new MicroblockRegistryEntry("MbLimitP" , "A", "A"));
		metadata.put("m$losel",                       		new MicroblockRegistryEntry("MbLimit" , "A-A", "-A"));
		metadata.put("m$hisel",                       		new MicroblockRegistryEntry("MbLimit" , "A-A", "-A"));
		metadata.put("m$slew",                       		new MicroblockRegistryEntry("MbSlew" , "A-D", "-A"));
		metadata.put("m$dutyp",                       		new MicroblockRegistryEntry("MbDCP" , "D", "-D"));
		metadata.put("m$duty",                       		new MicroblockRegistryEntry("MbDC" , "A", "-D"));
		// Three relay keys share MbRelay and identical descriptors, so all three getters return
		// the same values for each of them.
		metadata.put("m$delmak",                       		new MicroblockRegistryEntry("MbRelay" , "D", "-D"));
		metadata.put("m$delbrk",                       		new MicroblockRegistryEntry("MbRelay" , "D", "-D"));
		metadata.put("m$maxon",                       		new MicroblockRegistryEntry("MbRelay" , "D", "-D"));
		metadata.put("m$moo",                       		new MicroblockRegistryEntry("MbMOO" , "D", "-D"));
		metadata.put("m$ffsr",                       		new MicroblockRegistryEntry("MbFFSR" , "DD", "D"));
		metadata.put("m$fft",                       		new MicroblockRegistryEntry("MbFFT" , "DD", "D"));
		metadata.put("m$ldstby",                       		new MicroblockRegistryEntry("MbLdStBy" , "-DDDD", "-D-DD"));
		metadata.put("m$swpnc",                       		new MicroblockRegistryEntry("MbSwpv" , "--AD", "--A"));
		metadata.put("m$swpno",                       		new MicroblockRegistryEntry("MbSwpv" , "--AD", "--A"));
		metadata.put("m$sw",                       		new MicroblockRegistryEntry("MbSwvv" , "AAD", "-A"));
		metadata.put("m$wireld",                       		new MicroblockRegistryEntry("MbWireLD" , "D", "D"));
		metadata.put("m$wirela",                       		new MicroblockRegistryEntry("MbWireLA" , "A", "A"));
		// The logic and arithmetic keys through m$avg mostly map to MbMath. The numbered variants
		// differ only in input descriptor length: m$and3 has "DDD" and m$and5 has "DDDDD", while
		// every one of them outputs "D".
		metadata.put("m$and",                       		new MicroblockRegistryEntry("MbMath" , "D-D", "D"));
		metadata.put("m$and3",                       		new MicroblockRegistryEntry("MbMath" , "DDD", "D"));
		metadata.put("m$and4",                       		new MicroblockRegistryEntry("MbMath" , "DDDD", "D"));
		metadata.put("m$and5",                       		new MicroblockRegistryEntry("MbMath" , "DDDDD", "D"));
		metadata.put("m$or",                       		new MicroblockRegistryEntry("MbMath" , "DD", "D"));
		metadata.put("m$or3",                       		new MicroblockRegistryEntry("MbMath" , "DDD", "D"));
		metadata.put("m$or4",                       		new MicroblockRegistryEntry("MbMath" , "DDDD", "D"));
		metadata.put("m$or5",                       		new MicroblockRegistryEntry("MbMath" , "DDDDD", "D"));
		metadata.put("m$xor",                       		new MicroblockRegistryEntry("MbMath" , "D-D", "D"));
		metadata.put("m$not",                       		new MicroblockRegistryEntry("MbUnary" , "D", "D"));
		// Where a key ending in p has a partner without the p (add/addp, mod/modp, duty/dutyp,
		// exp/expp, the if and limit keys), the p key maps to an exec name ending in P, and its
		// descriptors differ from its partner's.
		metadata.put("m$addp",                       		new MicroblockRegistryEntry("MbMathP" , "A", "A"));
		metadata.put("m$subp",                       		new MicroblockRegistryEntry("MbMathP" , "A", "A"));
		metadata.put("m$mulp",                       		new MicroblockRegistryEntry("MbMathP" , "A", "A"));
		metadata.put("m$divp",                       		new MicroblockRegistryEntry("MbMathP" , "A", "A"));
		metadata.put("m$modp",                       		new MicroblockRegistryEntry("MbModP" , "A", "A"));
		// Worked lookup: getInputDescriptors("M$Add") lowercases to m$add, finds this entry and
		// returns "A-A". getExecName on the same name returns MbMath, the same result it gives for
		// m$and.
		metadata.put("m$add",                       		new MicroblockRegistryEntry("MbMath" , "A-A", "-A"));
		metadata.put("m$add3",                       		new MicroblockRegistryEntry("MbMath" , "AAA", "-A"));
		metadata.put("m$add4",                       		new MicroblockRegistryEntry("MbMath" , "AAAA", "-A"));
		metadata.put("m$add5",                       		new MicroblockRegistryEntry("MbMath" , "AAAAA", "-A"));
		metadata.put("m$sub",                       		new MicroblockRegistryEntry("MbMath" , "A-A", "-A"));
		metadata.put("m$mul",                       		new MicroblockRegistryEntry("MbMath" , "A-A", "-A"));
		metadata.put("m$div",                       		new MicroblockRegistryEntry("MbMath" , "A-A", "-A"));
		metadata.put("m$mod",                       		new MicroblockRegistryEntry("MbMod" , "AA", "A"));
		metadata.put("m$avg",                       		new MicroblockRegistryEntry("MbMath" , "A-A", "-A"));
		metadata.put("m$chs",                       		new MicroblockRegistryEntry("MbUnary" , "A", "A"));
		metadata.put("m$abs",                       		new MicroblockRegistryEntry("MbUnary" , "A", "A"));
		metadata.put("m$sin",                       		new MicroblockRegistryEntry("MbSin" , "A", "A"));
		metadata.put("m$cos",                       		new MicroblockRegistryEntry("MbCos" , "A", "A"));
		metadata.put("m$tan",                       		new MicroblockRegistryEntry("MbTan" , "A", "A"));
		metadata.put("m$ln",                       		new MicroblockRegistryEntry("MbLn" , "A", "A"));
		metadata.put("m$log",                       		new MicroblockRegistryEntry("MbLog" , "A", "A"));
		metadata.put("m$exp",                       		new MicroblockRegistryEntry("MbExp" , "AA", "-A"));
		metadata.put("m$expp",                       		new MicroblockRegistryEntry("MbExpP" , "A", "A"));
		metadata.put("m$sqrt",                       		new MicroblockRegistryEntry("MbSqrt" , "A", "A"));
		metadata.put("m$integ",                       		new MicroblockRegistryEntry("MbInteg" , "A-D", "A"));
		metadata.put("m$rnd",                       		new MicroblockRegistryEntry("MbRnd" , "A", "A"));
		metadata.put("m$trn",                       		new MicroblockRegistryEntry("MbTrn" , "A", "A"));
		metadata.put("m$proof",                       		new MicroblockRegistryEntry("MbProof" , "DD", "--DD"));
		metadata.put("m$udcntr",                       		new MicroblockRegistryEntry("MbUDCntr" , "DDD", "A"));
		// Sixteen text keys from here to m$text$importantend all map to MbText with empty
		// descriptors; they differ only by key.
		metadata.put("m$text$plain",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$sep",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$bold",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$blockbegin",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$blockend",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$groupbegin",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$groupend",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$tablebegin",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$tableend",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$expandablebeginopen",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$expandablebeginclosed",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$expandableend",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$conditionalhidebegin",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$conditionalhideend",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$importantbegin",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$text$importantend",                       		new MicroblockRegistryEntry("MbText" , "", ""));
		metadata.put("m$ver",                       		new MicroblockRegistryEntry("MbVer" , "", ""));
		metadata.put("m$srss2x1",                       		new MicroblockRegistryEntry("MbSRSS2x1" , "", "D-AA"));
		metadata.put("m$ccndev",                       		new MicroblockRegistryEntry("MbCcnDev" , "", "--D"));
		metadata.put("m$ccnsw",                       		new MicroblockRegistryEntry("MbCcnSW" , "--D", ""));
		metadata.put("m$ccnbv",                       		new MicroblockRegistryEntry("MbCcnBV" , "", "D"));
		metadata.put("m$ccnav",                       		new MicroblockRegistryEntry("MbCcnAV" , "", "A"));
		metadata.put("m$ccnbpt",                       		new MicroblockRegistryEntry("MbCcnBP" , "", "D"));
		metadata.put("m$ccnapt",                       		new MicroblockRegistryEntry("MbCcnAP" , "", "A"));
		metadata.put("m$ccnalm",                       		new MicroblockRegistryEntry("MbCcnAlm" , "", "--D"));
		// This entry has the longest output descriptor in the table, nineteen characters. The
		// getters return descriptors whole, with no length limit.
		metadata.put("m$ccnsp",                       		new MicroblockRegistryEntry("MbCcnSP" , "AD-AA-AADD--AAD", "----A-A-D-AA--DAAAA"));
		metadata.put("m$ccnspc",                       		new MicroblockRegistryEntry("MbCcnSPC" , "-DAAA", "A-----AAAA"));
		metadata.put("m$ccntxt",                       		new MicroblockRegistryEntry("MbCcnTXT" , "", ""));
		metadata.put("m$ccnsch",                       		new MicroblockRegistryEntry("MbCcnSCH" , "", "DA"));
		// Like m$rs and m$rsf, this key holds bracketed text in both descriptors, here written
		// <not used> with a space; the getters return each spelling exactly as stored.
		metadata.put("m$bpd",                       		new MicroblockRegistryEntry("MbBPD" , "<not used>", "<not used>"));
	}

    /**
     * The name is lowercased first, so M$ADD, m$Add and m$add all give MbMath. A null typeName
     * throws NullPointerException from toLowerCase before the lookup runs. An unknown name throws
     * a plain Exception whose message contains the name as given, so callers must catch or declare
     * Exception.
     */
    public static String getExecName(String typeName) throws Exception
    {
        // The cast is needed because the map is raw. It cannot fail, because the static block
        // stores only MicroblockRegistryEntry values and nothing else writes to the map.
        MicroblockRegistryEntry entry = (MicroblockRegistryEntry) metadata.get(typeName.toLowerCase());
        // No stored value is null, because every put stores a newly built entry. A null from get
        // therefore means only that the lowercased key is absent.
        if (entry == null)
        	throw new Exception("MicroblockRegistry: microblock " + typeName + " not supported");
        return entry.execName;
    }

    /**
     * Uses the same lookup and failure rules as getExecName but returns the input descriptor; for
     * m$pid2ra that is "-ADA". An empty descriptor is returned like any other string and is not
     * treated as an error.
     */
    public static String getInputDescriptors(String typeName) throws Exception
    {
        MicroblockRegistryEntry entry = (MicroblockRegistryEntry) metadata.get(typeName.toLowerCase());
        if (entry == null)
        	throw new Exception("MicroblockRegistry: microblock " + typeName + " not supported");
        return entry.inputDescriptors;
    }

    /**
     * Mirrors getInputDescriptors on the output side; for example, M$CCNSP gives
     * "----A-A-D-AA--DAAAA". Only a missing key raises the Exception.
     */
    public static String getOutputDescriptors(String typeName) throws Exception
    {
        MicroblockRegistryEntry entry = (MicroblockRegistryEntry) metadata.get(typeName.toLowerCase());
        if (entry == null)
        	throw new Exception("MicroblockRegistry: microblock " + typeName + " not supported");
        return entry.outputDescriptors;
    }
}
