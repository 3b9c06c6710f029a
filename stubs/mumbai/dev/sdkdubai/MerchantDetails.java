// Stand-in for the card gateway SDK's MerchantDetails (mumbai.dev.sdkdubai, not served here).
package mumbai.dev.sdkdubai;

import java.io.Serializable;

public class MerchantDetails implements Serializable {
    private String access_code, merchant_id, currency, amount, redirect_url, cancel_url, rsa_url, order_id, customer_id;
    private boolean show_addr, ccavenue_promo;

    public void setAccess_code(String access_code) { this.access_code = access_code; }
    public void setMerchant_id(String merchant_id) { this.merchant_id = merchant_id; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setAmount(String amount) { this.amount = amount; }
    public void setRedirect_url(String redirect_url) { this.redirect_url = redirect_url; }
    public void setCancel_url(String cancel_url) { this.cancel_url = cancel_url; }
    public void setRsa_url(String rsa_url) { this.rsa_url = rsa_url; }
    public void setOrder_id(String order_id) { this.order_id = order_id; }
    public void setCustomer_id(String customer_id) { this.customer_id = customer_id; }
    public void setShow_addr(boolean show_addr) { this.show_addr = show_addr; }
    public void setCCAvenue_promo(boolean ccavenue_promo) { this.ccavenue_promo = ccavenue_promo; }

    String describe() {
        return "Order " + order_id + ": " + amount + " " + currency;
    }
}
