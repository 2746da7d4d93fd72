package sole.client.updater;

import java.util.Date;

/**
 * Il risultato dell'applicazione di un aggiornamento.
 * Memorizza le informazioni sull'aggiornamento e sul client
 * aggiornati, e sull'esito dell'aggiornamento.
 * 
 */
public class ExecutionResult {

	/**
	 * Each status carries its own success flag, so isSuccessful needs no comparison against
	 * constants.
	 */
	public enum Status { 
		SUCCESS(true), 
		FAILURE(false);

		private final boolean success;

		/**
		 * Crea uno stato dell'applicazione di un aggiornamento.
		 * 
		 * @param success
		 */
		private Status(boolean success) {
			this.success = success;
		}
		
		public boolean isSuccessful() {
			return success;
		}
		
	}

	/**
	 * Crea il risultato di un'applicazione fallita per un dato update,
	 * con specifica del messaggio di errore.
	 * 
	 * @param update l'update che si stava tentando di applicare
	 * @param client 
	 * @param message indicazione dell'errore
	 * @return  il risultato dell'applicazione, nel caso fallito
	 */
	public static ExecutionResult failure(Update update, Client client,
			String message) {
		// Tries are not touched here; Update.failed decrements them before calling this.
		return new ExecutionResult(Status.FAILURE, message, update, client); 	
	}

	/**
	 * Crea il risultato di un'applicazione riuscita per un dato update.
	 * 
	 * @param update l'update che si stava tentando di applicare
	 * @return  il risultato dell'applicazione, nel caso riuscito
	 */
	public static ExecutionResult success(Update update, Client client) {
		// The message is null on success; setMessage can add one later.
		return new ExecutionResult(Status.SUCCESS, null, update, client); 	
	}

	/**
	 * Valore predefinito per la richiesta di riavvio.
	 */
	private static final boolean DEFAULT_RESTART = true;
	
	/**
	 * Stato dell'esecuzione.
	 */
	private Status status;
	
	/**
	 * Indica se l'esecuzione richiede il riavvio del client.
	 */
	private boolean requiresRestart = DEFAULT_RESTART;
	
	/**
	 * Messaggio di esecuzione.
	 */
	private String message;

	/**
	 * Data di esecuzione.
	 */
	private Date executionDate;
	
	/**
	 * Stays 0 when the result is built without an update.
	 */
	private long updateId;
	
	/**
	 * This placeholder is kept when no client is given, and getClientId then returns this literal.
	 */
	private String clientId="clientId";
	
	/**
	 * Crea un esecuzione con lo stato indicato.
	 * @param status lo stato del risultato
	 * @param message eventuale messaggio d'errore, 
	 * 					solo se lo stato &egrave; {@link Status#FAILURE}
	 * @param update l'aggiornamento andato a buon fine o fallito
	 * @param client 
	 */
	public ExecutionResult(Status status, String message, Update update, Client client) {
		this.status = status;
		this.message = message;
		// With a null update, requiresRestart keeps its default of true, so the updater loop stops
		// after such a result.
		if (update != null) {
			this.requiresRestart = update.requiresRestart();
			this.updateId = update.getId();
		}
		if (client != null) {
			this.clientId = client.getId();
		}
		// The date is taken at construction, not when the update ran; setExecutionDate overrides
		// it.
		this.executionDate = new Date();
	}
	
	/**
	 * Lo stato finale dell'aggiornamento.
	 */
	public Status getStatus() {
		return status;
	}
	
	/**
	 * L'applicazione del pacchetto di aggiornamento &egrave;
	 * stata completata correttamente?
	 * 
	 */
	public boolean isSuccessful() {
		// Throws NullPointerException if setStatus was called with null.
		return status.isSuccessful();
	}
	
	/**
	 * L'updater deve riavviare le librerie del client?
	 * L'aggiornamento delle librerie necessita un riavvio del processo.
	 * Pertanto se l'esecuzione ha svolto degli aggiornamenti alle librerie,
	 * &egrave; necessario sollecitare il riavvio normale del client.
	 * 
	 * @return <code>true</code> se l'aggiornamento necessita del riavvio del client.
	 */
	public boolean requiresRestart() {
		return requiresRestart;
	}

	/**
	 * Definisci lo specifico riavvio del client. Se non si invoca questo metodo
	 * vale quanto indicato dall'aggiornamento, o per default il riavvio.
	 * 
	 * @param restart <code>false</code> se l'esecuzione non ha svolto alcuna modifica alle librerie,
	 * <code>true</code> altrimenti
	 */
	public void setRequiresRestart(boolean restart) {
		// Overrides the value copied from the update at construction.
		this.requiresRestart = restart;
	}

	/**
	 * Indicazione dello stato d'uscita dell'esecuzione.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Aggiungi un messaggio al risultato.
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}	
	
	/**
	 * La data di esecuzione.
	 */
	public Date getExecutionDate() {
		return executionDate;
	}

	/**
	 * Definisce la data di esecuzione. Per default viene usata
	 * la data di costruzione del risultato.
	 * @param executionDate
	 */
	public void setExecutionDate(Date executionDate) {
		this.executionDate = executionDate;
	}	
	
	/**
	 * Imposta manualmente lo stato del risultato.	 
	 * @param status
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * L'identificativo dell'aggiornamento elaborato.
	 */
	public long getUpdateId() {
		return updateId;
	}
	
	/**
	 * L'identificativo del client aggiornato.
	 */
	public String getClientId() {
		return clientId;
	}

	@Override
	public String toString() {
		return String.format("ExecutionResult [updateId=%s, clientId=%s, executionDate=%s, message=%s, requiresRestart=%s, status=%s",
				updateId, clientId, executionDate, message, requiresRestart, status);
	}	
	
}
