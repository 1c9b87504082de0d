// Stand-in for the Kingdee Cosmic treasury class of this name.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
