/*
 * Static two-way table between hex Windows keyboard layout ids and layout names, built once from
 * codeLines when the class loads.
 */
package solvotix.tsweb.juergenwagner;

import java.util.HashMap;
import java.util.Map;

// Windows keyboard layout ids (hex) and the layout names the page and keymaps/locales use.
public final class LangCodeMap
{
	/**
	 * Each entry is "hhhh=name"; the static block splits it at '='.
	 */
	public static final String[] codeLines = {
		"0401=ar_sa", "0402=bg_bg", "0404=zh_tw", "0405=cs_cz", "0406=da_dk", "0407=de_de", "0408=el_gr",
		"0409=en_us", "040b=fi_fi", "040c=fr_fr", "040d=he_il", "040e=hu_hu", "040f=is_is", "0410=it_it",
		"0411=ja_jp", "0412=ko_kr", "0413=nl_nl", "0414=nb_no", "0415=pl_pl", "0416=pt_br", "0418=ro_ro",
		"0419=ru_ru", "041a=hr_hr", "041b=sk_sk", "041d=sv_se", "041e=th_th", "041f=tr_tr", "0422=uk_ua",
		"0424=sl_si", "0425=et_ee", "0426=lv_lv", "0427=lt_lt", "042a=vi_vn", "0439=hi_in", "0804=zh_cn",
		"0807=de_ch", "0809=en_gb", "080a=es_mx", "080c=fr_be", "0813=nl_be", "0816=pt_pt", "0c07=de_at",
		"0c09=en_au", "0c0a=es_es", "0c0c=fr_ca", "1009=en_ca", "100c=fr_ch", "1809=en_ie" };

	// layout id -> name
	public static final Map<Long, String> layouts = new HashMap<Long, String>();
	// name -> layout id
	public static final Map<String, Long> codeValues = new HashMap<String, Long>();

	/**
	 * The two maps are filled from the same list, so each is the inverse of the other.
	 */
	static
	{
		for ( int i = 0; i < codeLines.length; i++ )
		{
			int p = codeLines[ i ].indexOf( '=' );
			// "0x" is prefixed so Long.decode reads the digits as hex: "0409" becomes 0x409
			// (1033).
			Long code = Long.decode( "0x" + codeLines[ i ].substring( 0, p ) );
			String name = codeLines[ i ].substring( p + 1 );
			layouts.put( code, name );
			codeValues.put( name, code );
		}
	}
}
