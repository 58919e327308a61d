package com.torlarex.runtime;

import com.torlarex.data.barcode.BarcodeStore;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.thirdparty.init.ThirdPartyArticleTeach;

import java.util.HashMap;
import java.util.Map;

import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.utils.DataSourceOperator;

/**
 * Teaching a barcode in the field: the operator's measured values are turned into the
 * tolerance shape, sent to the third-party server and stored in the local table.
 */
public final class ArticleTeaching {

  /** Grams added above the measured weight. */
  public static final int WEIGHT_ABOVE_G = 10;

  /** Grams allowed below the measured weight. */
  public static final int WEIGHT_BELOW_G = 15;
  /**
   * Length tolerance applies in both directions.
   */
  public static final int LENGTH_TOLERANCE_MM = 10;
  /**
   * Height tolerance applies in both directions.
   */
  public static final int HEIGHT_TOLERANCE_MM = 30;

  private ArticleTeaching() {}

  /**
   * The tolerance shape, derived from what was measured.
   *
   * @param material "A" for cans, anything else for bottle
   */
  public static BarCodeInfo article(
      String barcode, int weightGrams, int lengthMillimetres, int heightMillimetres, String material) {
    BarCodeInfo article = new BarCodeInfo();
    // A null barcode throws here.
    article.setBarcode(barcode.trim());
    article.setMaterial(material);
    // Only the exact string "A" means cans; null or any other value gives a bottle ("B").
    article.setContainerType("A".equals(material) ? "C" : "B");
    article.setName("A".equals(material) ? "Cans" : "Bottle");
    article.setWeightMax(weightGrams + WEIGHT_ABOVE_G);
    // Example: 30 g gives 15..40 g. Minimums clamp at 0, so 10 g gives 0..20 g.
    article.setWeightMin(Math.max(weightGrams - WEIGHT_BELOW_G, 0));
    article.setLengthMax(lengthMillimetres + LENGTH_TOLERANCE_MM);
    article.setLengthMin(Math.max(lengthMillimetres - LENGTH_TOLERANCE_MM, 0));
    article.setHeightMax(heightMillimetres + HEIGHT_TOLERANCE_MM);
    article.setHeightMin(Math.max(heightMillimetres - HEIGHT_TOLERANCE_MM, 0));
    article.setDMRecognitionType("N");
    return article;
  }

  /** The wire shape sent to the third-party server. */
  public static Map<String, Object> wire(BarCodeInfo article) {
    Map<String, Object> data = new HashMap<>();
    data.put("barcode", article.getBarcode());
    data.put("name", article.getName());
    data.put("material", article.getMaterial());
    data.put("containerType", article.getContainerType());
    data.put("weightMin", article.getWeightMin());
    data.put("weightMax", article.getWeightMax());
    data.put("lengthMin", article.getLengthMin());
    data.put("lengthMax", article.getLengthMax());
    data.put("heightMin", article.getHeightMin());
    data.put("heightMax", article.getHeightMax());
    data.put("DMRecognitionType", article.getDMRecognitionType());
    return data;
  }

  /** Sends to the third-party server, then stores the article locally. */
  public static void send(DevConfigEntity.ThirdPartyApiServer server, BarCodeInfo article) {
    if (server == null) {
      throw new IllegalStateException("no third-party server in the template");
    }
    // Sent first. If the send throws, nothing is stored in the local table.
    new ThirdPartyArticleTeach().send(server, BarcodeStore.currentVersion(), wire(article));
    DataSourceOperator.getInstance().insertBarCodeInfoToDb(article);
  }
}
