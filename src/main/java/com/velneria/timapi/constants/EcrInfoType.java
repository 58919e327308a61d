/*
 * Three constants; EFT_API has ordinal 0, ECR_APPLICATION ordinal 2.
 */
package com.velneria.timapi.constants;

public enum EcrInfoType {

    EFT_API,

    OS,

    ECR_APPLICATION

}
