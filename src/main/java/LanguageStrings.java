/*
 * Loads one language's table of 191 interface strings from a bundled resource into a shared static
 * array, upper-casing most entries, and holds per-language names and softkey labels. The resource
 * is found through the stored MIDlet, so Hulk.startApp must have set it before loadLanguage runs.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class LanguageStrings {

    public static String[] localizedStrings = new String[191];

    public static String[] languageNames = {"English ", "Français", "Deutsch", "Italiano", "Español", "Cesky"};

    public static String[] selectLabels = {"Select", "Sélect.", "Auswa.", "Selez.", "Selec.", "Vybrat"};
    public static String[] exitLabels = {"Exit", "Quitt.", "Verl.", "Uscire", "Salir", "Konec"};

    public static void loadLanguage(int language) {
		String resourceName = "";
		
		// The index follows the order of languageNames, 0 English to 5 Czech; any other value
		// loads /lang.txt.
		switch (language) {
			case 0:
				resourceName = "/EnglishFull_utf.txt";
				break;
			case 1:
				resourceName = "/FrenchFull_utf.txt";
				break;
			case 2:
				resourceName = "/GermanFull_utf.txt";
				break;
			case 3:
				resourceName = "/ItalianFull_utf.txt";
				break;
			case 4:
				resourceName = "/SpanishFull_utf.txt";
				break;
			case 5:
				resourceName = "/CzechFull_utf.txt";
				break;
			default:
				resourceName = "/lang.txt";
				break;
		}
		
		InputStream resource = Hulk.midlet.getClass().getResourceAsStream(resourceName);
		try {
			DataInputStream dataIn = new DataInputStream(resource);
			// Reads exactly 191 strings in order; a short file throws EOFException, leaving later
			// entries from the previous load, or null on a first load.
			for (int i=0; i < LanguageStrings.localizedStrings.length; i++) {
                LanguageStrings.localizedStrings[i] = dataIn.readUTF();

                // these entries keep their original case
                if( (i == 59) || (i == 58) || (i == 32) || (i == 188)) {

                } else {
                    LanguageStrings.localizedStrings[i] = LanguageStrings.localizedStrings[i].toUpperCase();
                }
			}
            // Free our memory
            System.gc();
			resource.close();
            System.gc();
		} catch (Exception e) {
			//  in case text file is empty, or failed to load
			System.out.println("Error loading language: "+e.toString());
			try { resource.close(); } catch (Exception ex) { }
		}
	}


}
