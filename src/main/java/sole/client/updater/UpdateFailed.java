package sole.client.updater;

/**
 * Eccezione non controllata che segnala il fallimento di un aggiornamento
 * o della preparazione dell'aggiornatore.
 * 
 */
public class UpdateFailed extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UpdateFailed(String message) {
		super(message);
	}

	public UpdateFailed(Throwable cause) {
		super(cause);
	}

}
