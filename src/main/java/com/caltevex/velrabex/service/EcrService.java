package com.caltevex.velrabex.service;

/**
 * The ECR (card terminal) service of the RVM app: the ECR gateway's service
 * ({@link sg.com.talrobex.paymentapplication.service.EcrService}), under the name
 * ClientApplication.initServer creates.
 */
public class EcrService extends sg.com.talrobex.paymentapplication.service.EcrService {
}
