package sole.client.updater;

import java.io.IOException;
import java.util.List;

/**
 * Il repository degli aggiornamenti ha la responsabilità
 * di restituire al client tutti gli aggiornamenti da applicare.
 * Il repository contiene le informazioni circa il trasporto
 * dei dati ed è interrogato notificandogli dati del client
 * aggiornato e del versionamento dell'aggiornamento.
 * 
 */
public interface UpdateRepository {

	/**
	 * Ottieni la lista degli aggiornamenti da installare.
	 * Per come &egrave; implementato il repository,
	 * &egrave; <em>il</em> repository a stabilire quali
	 * aggiornamenti siano oggi necessari al client.
	 * La lista sar&agrave; vuota se non sono indicati aggiornamenti.
	 * 
	 * @param client
	 * @return la lista degli aggiornamenti da installare
	 */
	List<Update> getUpdates(Client client) throws IOException;

	/**
	 * Registra presso il repository il risultato di un'esecuzione.
	 * @param result il risultato da salvare
	 */
	public void saveResult(ExecutionResult result) throws IOException;
	
	/**
	 * Legge un valore di configurazione dal repository.
	 * @param client l'identificativo del client
	 * @param version la versione del client
	 */
	public Integer getDemaConfig(String client, String version) throws IOException;

}
