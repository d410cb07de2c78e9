/*
 * Constants are written in rot13 form and decoded by rot13 when the class is initialized. Because
 * their values come from a method call, they are not compile-time constants: they cannot be switch
 * case labels, and callers read them from this class at run time rather than inlining them.
 */
package com.lanviza.sdk;

public class Strings {

	/**
	 * Rotates ASCII letters by 13 within their case: a to m move up 13 and n to z move down 13, so
	 * 'a' becomes 'n' and 'n' becomes 'a', and applying it twice returns the input. Digits,
	 * spaces, punctuation and non-ASCII characters are copied unchanged, so the output has the
	 * input's length; a null input throws NullPointerException.
	 */
	static String rot13(String in) {
		int i;
		StringBuilder sb = new StringBuilder(in.length());
		for (i = 0; i < in.length(); i++) {
			// Working on an int keeps the shifts free of casts; a shifted letter stays within a to
			// z or A to Z, so the final cast back to char is exact.
			int c1 = in.charAt(i);
			if (c1 >= 'a' && c1 <= 'm') {
				c1 += 13;
			} else if (c1 >= 'A' && c1 <= 'M') {
				c1 += 13;
			} else if (c1 >= 'n' && c1 <= 'z') {
				c1 -= 13;
			} else if (c1 >= 'N' && c1 <= 'Z') {
				c1 -= 13;
			}
			sb.append((char) c1);
		}
		return sb.toString();
	}

	private final static String STR_aa = rot13("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");
	
	public final static String	STR_a = rot13("erfbyirqVagragNpgvivgvrf");
	public final static String	STR_b = rot13("vagragPngrtbel");
	public final static String	STR_c = rot13("vagragRkgen");
	
	public final static String	STR_d = rot13("grfgsnvel.frffvba.nqqRiragf");
	public final static String	STR_e = rot13("grfgsnvel.frffvba.nqqFperrafubg");
	public final static String	STR_f = rot13("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
	public final static String	STR_g = rot13("grfgsnvel.frffvba.nqqPenfuErcbeg");
	public final static String	STR_h = rot13("grfgsnvel.frffvba.nqqHfreSrrqonpx");
	
	public final static String	STR_i = rot13("grfgsnvel.frffvba.fgnegFrffvba");
	public final static String	STR_j = rot13("grfgsnvel.frffvba.erfhzrFrffvba");
	public final static String	STR_k = rot13("grfgsnvel.frffvba.perngrGrfgre");
	public final static String	STR_l = rot13("grfgsnvel.frffvba.irevslGrfgre");
	public final static String	STR_m = rot13("grfgsnvel.frffvba.frgHfreQngn");
	public final static String	STR_n = rot13("grfgsnvel.frffvba.nqqNabalzbhfPenfu");
	
	public final static String	STR_o = rot13("/flfgrz/ova/ybtpng -i oevrs");
	public final static String 	STR_p = rot13("ABGVPR");
	
	public final static String	STR_q = rot13("Guvf ohvyq unf rkcverq.");
	public final static String	STR_r = rot13("Hcqngr Erdhverq");
	public final static String	STR_s = rot13("Guvf irefvba unf rkcverq. Cyrnfr hcqngr lbhe ncc abj.");
	
	public final static String	STR_t = rot13("Rkvg");
	public final static String	STR_u = rot13("pbz.grfgsnvel.grezfNccebirq");
	
	public final static String   STR_v = rot13("Fubjvat ohvyq rkcverq qvnybt");
	public final static String   STR_w = rot13("Fubjvat hctnqr erdhverq qvnybt");

	public final static String	STR_x = rot13("Pbhyqa'g pnyy znva npgvivgl");
	
    /**
     * FeedbackPrompt uses this as the prompt dialog's title.
     */
    public final static String   feedbackTitle = rot13("Jbhyq lbh yvxr gb cebivqr srrqonpx ?");
	
	public final static String	STR_z = rot13("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
	public final static String   STR_A = rot13("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");

    /**
     * FeedbackPrompt writes this at debug level when it shows the prompt.
     */
    public final static String   feedbackLogMessage = rot13("Fubjvat Cebivqr-Srrqonpx qvnybt");	
    
    public final static String   STR_C = rot13("Srrqonpx frag fhpprffshyyl");
    public final static String   STR_D = rot13("Srrqonpx pnapryyrq");
    
    public final static String   STR_E = rot13("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
    public final static String   STR_F = rot13("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");    
    
    public final static String	STR_G = rot13("Bayl bar nppbhag ba qrivpr, fryrpgvat nhgbzngvpnyyl");
    public final static String	STR_H = rot13("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");
    
    public final static String	STR_I = rot13("gbxra");
    public final static String	STR_J = rot13("fgnegGvzr");
    public final static String	STR_K = rot13("qrivprQngn");
    public final static String	STR_L = rot13("ntragIrefvba");
    public final static String	STR_M = rot13("irefvba");
    
    public final static String	STR_N = rot13("Oynpx fperrafubg, vtabevat..");
    public final static String	STR_O = rot13("Fraqvat fperrafubg sbe npgvivgl: ");
    
    public final static String	STR_P = rot13("npgvivglAnzr");
    public final static String	STR_Q = rot13("sebzNpgvivgl");
    public final static String	STR_R = rot13("vagragGlcr");
    public final static String	STR_S = rot13("vagragNpgvba");
    public final static String	STR_T = rot13("erdhrfgPbqr");
    public final static String	STR_U = rot13("qngn:vzntr/cat;onfr64,");
    public final static String	STR_V = rot13("Jung vf lbhe r-znvy ?");
    public final static String	STR_W = rot13("Nqq na r-znvy");
    public final static String	STR_X = rot13(".grfgsnvel.perqf");    
    
	public final static String STR_Y = rot13("Na reebe bppheerq, cyrnfr gel ntnva yngre.");
	public final static String STR_Z = rot13("Pbhyq abg pbaarpg gb freire. Cyrnfr znxr fher argjbex vf ninvynoyr naq gel ntnva."); 
	
	public final static String resendFailedMessage = rot13("Pbhyq abg fraq gur uryq fperrafubg ntnva, pncgher fgbcf");

	// keys of the startActivityForResult event
	public final static String activityKey = rot13("npgvivgl");
	/**
	 * requestCodeKey is decoded from the same encoded text as STR_T, so the two are equal strings
	 * but separate objects; compare keys with equals.
	 */
	public final static String requestCodeKey = rot13("erdhrfgPbqr");
	public final static String typeKey = rot13("zvzrGlcr");
	public final static String actionKey = rot13("npgvba");
	public final static String categoriesKey = rot13("pngrtbevrf");
	public final static String extrasKey = rot13("rkgenf");
	public final static String resolvedActivitiesKey = rot13("unaqyrqOl");

	// intent extras of ProvideFeedbackActivity: LanviZa writes them under the first names,
	// SendClickListener reads them under the second
	public final static String SESSION_TOKEN_KEY = rot13("pbz.ynaivmn.fqx.rkgen.FRFFVBA_GBXRA");
	public final static String TIMESTAMP_KEY = rot13("pbz.ynaivmn.fqx.rkgen.RYNCFRQ_FRPBAQF");
	/**
	 * These aliases must stay below the two keys, because a static field initializer may not name
	 * a later field by its simple name; each alias holds the same String object as its key.
	 */
	public final static String sessionTokenKey = SESSION_TOKEN_KEY;
	public final static String elapsedSecondsKey = TIMESTAMP_KEY;

	public final static String FEEDBACK_SENT_MESSAGE = rot13("Srrqonpx qryvirerq");
	public final static String FEEDBACK_CANCELLED_MESSAGE = rot13("Srrqonpx qebccrq ol gur grfgre");
	public final static String GENERIC_ERROR_MESSAGE = rot13("Fbzrguvat jrag jebat. Cyrnfr gel ntnva.");
	public final static String CONNECTION_ERROR_MESSAGE = rot13("Gur freire pnaabg or ernpurq. Purpx lbhe pbaarpgvba naq gel ntnva.");

	public final static String PREF_TOS_ACCEPTED = rot13("pbz.ynaivmn.fqx.abgvprNpprcgrq");
	public final static String SINGLE_ACCOUNT_FOUND = rot13("Sbhaq bar nppbhag ba gur qrivpr, hfvat vg");
	public final static String SELECT_ACCOUNT_TITLE = rot13("Juvpu r-znvy vf lbhef?");
	public final static String OTHER_ACCOUNT_ITEM = rot13("Nabgure nppbhag...");
	public final static String LAUNCH_MAIN_ACTIVITY_FAILED = rot13("Gur znva npgvivgl pbhyq abg or fgnegrq");

	// class names of third-party SurfaceViews that ScreenshotCapturer captures through an overlay
	public final static String rendererViewClassName = rot13("bet.yvofqy.ncc.FQYFhesnpr");
	public final static String surfaceViewClassName = rot13("bet.ivqrbyna.yvoiyp.IvqrbFhesnprIvrj");

}
