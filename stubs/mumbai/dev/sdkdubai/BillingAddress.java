// Stand-in for the card gateway SDK's BillingAddress (mumbai.dev.sdkdubai, not served here).
package mumbai.dev.sdkdubai;

import java.io.Serializable;

public class BillingAddress implements Serializable {
    private String name, address, country, state, city, telephone, email;

    public void setName(String name) { this.name = name; }
    public void setAddress(String address) { this.address = address; }
    public void setCountry(String country) { this.country = country; }
    public void setState(String state) { this.state = state; }
    public void setCity(String city) { this.city = city; }
    public void setTelephone(String telephone) { this.telephone = telephone; }
    public void setEmail(String email) { this.email = email; }
}
