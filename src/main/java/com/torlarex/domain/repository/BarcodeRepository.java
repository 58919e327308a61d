/*
 * Repository port that counts, deletes and looks up barcode records and the DM codes stored for
 * each barcode.
 */
package com.torlarex.domain.repository;

import java.util.List;

public interface BarcodeRepository {
  long countBarCodeInfoDao();
  void deleteBarcode();
  boolean existsDmCodeForBarcode(String barcode, String dmCode);
  void insertDmCodesForBarcode(String barcode, List<String> dmCodes);
  void deleteBarcodeDmCodes();
}
