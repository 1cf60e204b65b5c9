package dorsafen.otv.sdk.hls;

/**
 * Implementation of this interface is able to decrypt PRMed data with an encryption key.
 */
public interface PRMDecryptor {

  /**
   * Descramble PRM data with encryption key.
   *
   * @param encryptedData the PRM data
   * @param keyUrl key file URL
   * @param keyIv the initialization vector
   * @return cleared data
   */
  byte[] decryptData(
          byte[] encryptedData, String keyUrl, byte[] keyIv);

  /**
   * Open descrambling session.
   *
   * @param campaignCode campaign code.
   * @return descrambling session is opened or not.
   */
  boolean openDescramblingSession(String campaignCode);

  /**
   * Close descrambling session.
   *
   * @param campaignCode campaign code.
   */
  void closeDescramblingSession(String campaignCode);

  /**
   * Unchecked exception carrying a type and a numeric error code besides the message.
   */
  final class PRMRuntimeException extends RuntimeException {

    /**
     * Values returned by getType().
     */
    public static final int EXCEPTION_TYPE_PAK = 1;

    public static final int EXCEPTION_TYPE_CONNECT = 2;

    private final int mType;

    private final int mErrorCode;

    public PRMRuntimeException(int type, int errorCode, String message) {
      super(message);
      mType = type;
      mErrorCode = errorCode;
    }

    public int getType() {
      return mType;
    }

    public int getErrorCode() {
      return mErrorCode;
    }
  }

}
