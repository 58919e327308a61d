package com.velneria.timapi;

/**
 * Response to client identification result (see {@link ClientIdentifyObserver}). Contains PrintData (card saldo) if
 * printers are supported by the POI terminal.
 */
public class ClientIdentificationResponse {
  /**
   * All three values are fixed at construction; saldo and transaction information are expected
   * only when the terminal has printers.
   */
  private final Amount amountSaldo;
  private final TransactionInformation transactionInformation;
  private final CardData cardData;

  /**
   * @param amountSaldo The card saldo of the identified card if the POI terminal has printers.
   * @param transactionInformation TransactionInformation containing a receipt with the card saldo if the POI
   * terminal has printers.
   * @param cardData Card data of the inserted card.
   */
  public ClientIdentificationResponse(Amount amountSaldo, TransactionInformation transactionInformation,
                                      CardData cardData) {
    // References are stored as given; any of them may be null and the getters simply return it.
    this.amountSaldo = amountSaldo;
    this.transactionInformation = transactionInformation;
    this.cardData = cardData;
  }

  /**
   * @return The card saldo of the identified card if the POI terminal has printers.
   */
  public Amount getAmountSaldo() {
    return amountSaldo;
  }

  /**
   * @return TransactionInformation containing a receipt with the card saldo if the POI terminal has printers.
   */
  public TransactionInformation getTransactionInformation() {
    return transactionInformation;
  }

  /**
   * @return Card data of the inserted card.
   */
  public CardData getCardData() {
    return cardData;
  }

  /**
   * Creates a simple string representation.
   * It is primarily for logging/debugging/monitoring purposes.
   *
   * @return A simple string representation.
   */
  @Override
  public String toString() {
    // Nests the full string forms of the transaction information and card data, so the output can
    // be long.
    return this.getClass().getCanonicalName() +
               "(amountSaldo=" + amountSaldo +
               " transactionInformation=" + transactionInformation +
               " cardData=" + cardData +
            ")";
  }
}
