/*
 * Reads the MIDlet's application properties for a link, a share text and a code, then builds SMS
 * payment data from them. smsPayment holds a number, a message and a price text, and productTable
 * holds one number and one message per product. loadProperties fills both in place and must run
 * before either is read. Each getAppProperty call sits in its own try, so a failing lookup leaves
 * its field null and the defaults below take over.
 */
import javax.microedition.midlet.MIDlet;

public final class AppProperties 
{
	MIDlet midlet;
	/**
	 * Flat triples of name, number and message: entry i sits at i*3, i*3+1 and i*3+2, and the
	 * message slot starts as a two-digit suffix that loadProperties expands.
	 */
	private String[] productTable = 
	{
		"Казанова", "", "32",
		"Любимым", "", "34",
		"Превед!", "", "36",
		"Футбольный менеджер. Чемпионат России 2008", "", "07",
		"Первобытные Войны!", "", "00",
		"Первобытный Парк!", "", "02",
		"Карта Москвы и Метро 2008", "", "03",
		"Карта Питера и Метро 2008", "", "04",
		"Приколы", "", "38",
		"Новогодний", "", "40",
	};
	private String baseUrl = "http://wap.studio.example/";
	private String clickUrl, friendText, code;
	/**
	 * Slots are number, message and price text; the message is appended to rather than replaced,
	 * so a second loadProperties call extends it again.
	 */
	private String[] smsPayment = { "4449", "731131", "2.99 ye" };
	boolean loaded;
	String pendingText;

	public AppProperties(MIDlet mid)
	{
		midlet = mid;
	}
	
	final void loadProperties() {
		loaded = false;
		try 
		{ 
			clickUrl = midlet.getAppProperty("Wap-Link");
		} catch (Exception e) { }
		try 
		{ 
			friendText = midlet.getAppProperty("Text-to_friend");
		} catch (Exception e) { }
		try 
		{ 
			midlet.getAppProperty("Short-Number");
			midlet.getAppProperty("Payment-Text");
			code = midlet.getAppProperty("Code");
		} catch(Exception e) { }
		try {
			midlet.getAppProperty("Code-kasanova");
			midlet.getAppProperty("Code-lovers");
			midlet.getAppProperty("Code-preved");
			midlet.getAppProperty("Code-manager2");
			midlet.getAppProperty("Code-tribes");
			midlet.getAppProperty("Code-park");
			midlet.getAppProperty("Code-jmap_mos2008");
			midlet.getAppProperty("Code-jmap_spb2008");
			midlet.getAppProperty("Code-jokes");
			midlet.getAppProperty("Code-newyear");
		}
		catch(Exception e) { }
		
		smsPayment[0] = Integer.toString(4449);

		// With code null, the message becomes "731131gg" here and "731131ggunlock" after the
		// append below.
		smsPayment[1] += (code == null ? "gg" : code);

		for(int i = 0; i < productTable.length/3; ++i) {
			productTable[i*3+1] = smsPayment[0];

			// With code "ab", the first product's "32" becomes "731132abguru".
			productTable[i*3+2] = "7311" + productTable[i*3+2] + (code == null?"gg":code) + "guru";
		}

		smsPayment[1] += "unlock";

		// A value under two characters counts as missing.
		if (clickUrl == null || clickUrl.length() < 2)
		{
			clickUrl = baseUrl;
		}
		
		if (friendText == null || friendText.length() < 2)
		{
			friendText = "Skachal zdes' horoshie igri i poleznie prilojeniya - " + baseUrl;
		}
		
	        if (smsPayment[0] == null || smsPayment[1] == null ||
	          smsPayment[0].length() < 2 || smsPayment[1].length() < 2) {

			  smsPayment[0] = Integer.toString(4449);
			  smsPayment[1] = (("aow2me".equals("kasanova")) ? "731132" :

			  ("aow2me".equals("lovers") ? "731134" : 
			  ("aow2me".equals("preved") ? "731136" :
			  ("aow2me".equals("jokes") ? "731138" : "731140")))) + "unlock0";

	        }
	        
	        if (smsPayment[2] == null || smsPayment[2].length() < 2)
	        	smsPayment[2] = "2.99 ye";

	    	if (productTable[2] == null || productTable[2].length() < 2)
	    	{
	    		productTable[2] = "32";
	    		productTable[5] = "34";
	    		productTable[8] = "36";
	    		productTable[11] = "07";
	    		productTable[14] = "00";
	    		productTable[17] = "02";
	    		productTable[20] = "03";
	    		productTable[23] = "04";
	    		productTable[26] = "38";
	    		productTable[29] = "40";

			for(int i = 0; i < productTable.length/3; ++i) 
			{
				productTable[i*3+1] = Integer.toString(4449);

				productTable[i*3+2] = "7311" + productTable[i*3+2] + "guru" + 0;
			}
	    	}	        
	}
}
