package sole.client.updater;

import java.util.List;

/**
 * Lo store dice come salvare e caricare lo stato degli aggiornamenti manifestati.
 * 
 */
public interface UpdateState {

	/**
	 * Mappa lo stato degli aggiornamenti passati in informazioni persistibili dallo store.
	 * @param updates gli aggiornamenti da esprimere nella persistenza
	 * @return il contenuto del salvataggio
	 */
	String serialize(List<Update> updates);

	/**
	 * Riproduce lo stato leggendo dall'espressione salvata dallo store.
	 * @param rawString il salvataggio dello store
	 * @return lo stato che le informazioni del store rappresentano
	 */
	List<Update> parse(String rawString);

	/**
	 * Carica lo stato di tali aggiornamenti dallo store.
	 * @return lo stato degli aggiornamenti ottenuti
	 */
	List<Update> load();

	/**
	 * Scrivi lo stato degli aggiornamenti transitorio dall'ultima esecuzione dell'aggiornatore.
	 * @param updates
	 */
	void save(List<Update> updates);

}
