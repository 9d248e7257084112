/*
 * Command-line entry point. It parses switches into a shared TlVars and requires a URL unless
 * upload is disabled. It then fills in the entity directory and charset defaults and hands the
 * settings to TlSAX2 through init and start. Setup exceptions and missing classes are printed to
 * standard error with a formatted message instead of being thrown.
 */
package com.zallador.tamino.db.tools.loader;

import java.text.MessageFormat;

public class TaminoLoad {
	private static TlVars tlvars;
	TaminoLoad() {
	}
	
	public static void main (String args[]) {
		tlvars = new TlVars();
		Args arg = new Args(args);
		// processCommands returns -1 for help, version or a missing -f; main still continues when
		// exactly one -a is present, so "-v -a 1" prints the version and then proceeds.
		if (processCommands(arg, tlvars)==-1 && !arg.contains("-a",1))
			return;
		
		if (tlvars.url==null && !tlvars.noUpload) {
			System.out.println(TlResource.getMessage("Tl_u1_option"));
			return;
		}
		if ((tlvars.entdir==null) || (tlvars.entdir.length()==0)) {
			// Without -E, the entity directory is derived from the -f path using the platform file
			// separator.
			tlvars.entdir = TlUtil.dirFromPath(tlvars.fileName, tlvars.s_FileSeparator);
		}
		// charset takes the -c value when one was given; TlHTTPrequest sends charset as its
		// Accept-Charset header.
		tlvars.charset = tlvars.charEncoding;
		tlvars.commandLineStart = true;
		try {
			TlSAX2 tlsax = new TlSAX2();
			tlsax.init(tlvars);
			System.out.println(TlResource.getMessage("TlStartMessage"));
			tlsax.start();
		} catch (Exception e) {
			String s = TlResource.getMessage("TlSAXNoClassDef");
			System.err.println(MessageFormat.format (s, new String[] {tlvars.DEFAULT_DOMCORE_JAR,e.toString()}));
		} catch (NoClassDefFoundError e) {
			String s = TlResource.getMessage("TlSAXNoClassDef");
			System.err.println(MessageFormat.format (s, new String[] {tlvars.DEFAULT_DOMCORE_JAR,e.toString()}));
		}
	}

	/**
	 * Returns -1 when the run should stop and 0 otherwise. A flag counts only when it occurs
	 * exactly once, because contains compares the count with 1, so "-l -l" leaves doshow false.
	 * get reads the word after the first occurrence.
	 */
	private static int processCommands(Args arg, TlVars tlvars) {
		if (arg.contains("-h",1)) {
			printHelp(tlvars);
			return -1;
		}

		if (arg.contains("-v",1)) {
			System.out.println(TlResource.getMessage("TlName"));
			String s = TlResource.getMessage("TlVersion");
			System.out.println(MessageFormat.format (s,new String[] {tlvars.VERSION}));
			return -1;
		}

		if (!arg.contains("-f", 1)) {
			System.out.println(TlResource.getMessage("TlNoFilePath"));
			return -1;
		}

		tlvars.noInoId = arg.contains("-i", 1);
		tlvars.doshow = arg.contains("-l", 1);
		tlvars.showEncoded = arg.contains("-e", 1);
		tlvars.virtualDoc = arg.contains("-d", 1);
		tlvars.noUpload = arg.contains("-t", 1);
		tlvars.noInoEtc = arg.contains("-x", 1);
		tlvars.progress = arg.contains("-p", 1);
		tlvars.url = arg.get("-u", 1, null);
		String val = arg.get ("-m",1,null);
		// Parsed as base 10; a non-numeric -m or -a value throws NumberFormatException, which main
		// does not catch.
		if (val!=null)
			tlvars.maxctr = Integer.valueOf(val, 10);
		val = arg.get ("-a",1,null);
		if (val!=null)
			tlvars.TaminoNoErr = Integer.valueOf(val,10).intValue();
		tlvars.fileName  = arg.get("-f",1,null);
		tlvars.entdir = arg.get("-E",1,null);
		val = arg.get("-c",1,null);
		if (val!=null)
			tlvars.charEncoding = val;
		return 0;
	}

	private static void printHelp(TlVars tlvars) {
		System.out.println(TlResource.getMessage("TlHelp"));
		String s = TlResource.getMessage("TlVersion");
		System.out.println(MessageFormat.format (s, new String[] {tlvars.VERSION}));
		System.out.println(TlResource.getMessage("Tl_v_Option"));
		System.out.println(TlResource.getMessage("Tl_f_Option"));
		System.out.println(TlResource.getMessage("Tl_u_Option"));
		System.out.println(TlResource.getMessage("Tl_t_Option"));
		System.out.println(TlResource.getMessage("Tl_l_Option"));
		System.out.println(TlResource.getMessage("Tl_e_Option"));
		System.out.println(TlResource.getMessage("Tl_i_Option"));
		s = TlResource.getMessage("Tl_m_Option");
		System.out.println(MessageFormat.format (s, new String[] {tlvars.defaultMaxctr.toString()}));
		System.out.println(TlResource.getMessage("Tl_E_Option"));
		System.out.println(TlResource.getMessage("Tl_d_Option"));
		System.out.println(TlResource.getMessage("Tl_x_Option"));
		System.out.println(TlResource.getMessage("Tl_p_Option"));
		System.out.println(TlResource.getMessage("Tl_a_Option"));
	}

}
