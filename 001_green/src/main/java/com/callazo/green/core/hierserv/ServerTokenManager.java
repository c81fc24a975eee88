/*
 * Issues single-use random tokens that each stand for an Operator, and hands the Operator back
 * once if the token comes back within a fixed time window. One shared instance holds two maps
 * keyed by token: getToken fills both, and getOperator reads and then removes both. Both methods
 * lock the instance, so the pair changes together.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.common.web.UrlBuilder;
import com.callazo.green.core.data.Operator;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ServerTokenManager {

    /**
     * Created once when the class loads; the private constructor makes getInstance the only way to
     * reach it.
     */
    private static ServerTokenManager ourInstance = new ServerTokenManager();
    /**
     * Plain HashMaps, guarded by this instance's lock. The tokens and issueTimes maps must be kept
     * in step for every token.
     */
    private Map tokens = new HashMap(10);
    // issue time in milliseconds of each token
    private Map issueTimes = new HashMap(10);
    private final SecureRandom random = new SecureRandom();
    /**
     * Token lifetime in milliseconds, measured from the issue time.
     */
    private int validSpan = 10000;

    public static ServerTokenManager getInstance() {
        return ourInstance;
    }

    private ServerTokenManager() {
    }

    public synchronized String getToken(Operator operator) {
       byte[] bytes = new byte[16];
       random.nextBytes(bytes);
       // The signum of 1 makes the 16 random bytes a non-negative number, so the hex string has no
       // minus sign; leading zero bytes are dropped, so it can be shorter than 32 digits.
       String token = new BigInteger(1, bytes).toString(16);
       tokens.put(token, operator);
       issueTimes.put(token, Long.valueOf(System.currentTimeMillis()));
       return token;
    }

    /**
     * Each token works once: both map entries are removed on success and on expiry, so a repeat
     * call fails the containsKey check.
     */
    public synchronized Operator getOperator(String token) throws CJException {
        if(tokens.containsKey(token))
        {
            long value = ((Long) issueTimes.get(token)).longValue();
            // A token issued at 5000 gives 15000 here, so it is accepted only while the clock
            // reads less than 15000.
            value += validSpan;
            if(value > System.currentTimeMillis())
            {
                Operator operator = (Operator) tokens.get(token);
                tokens.remove(token);
                issueTimes.remove(token);
                return operator;
            }
            else {
                tokens.remove(token);
                issueTimes.remove(token);
                throw new CJException(1024);
            }
        }
        else {
            // Unknown, already used and expired tokens all end in the same exception.
            throw new CJException(1024);
        }
    }



    /**
     * just for testing.
     */
    public static void main(String args[])
    {
        try {
            UrlBean bean = new UrlBean();
            Operator operator = null; //for testing. In real scene., jsession.getOperator()  
            ServerTokenManager tmanager = ServerTokenManager.getInstance();
            String token = tmanager.getToken(operator);
            bean.addParameter("auth-tok", token);
            bean.setGqlPath("/trees/geographic/basement/testall_mb_med_lstat_air_points");
            bean.setActionSet("action-set");
            bean.setAction("logic");
            bean.setActionInstance("equipment");
            bean.setFacet("view");

            UrlBuilder builder = new UrlBuilder();
            System.out.println(builder.getRelativeUrl(bean));


            tmanager.getOperator(token);
            token = tmanager.getToken(operator); //listing down an operator twice is allowed..
            // 1500 ms is under the 10000 ms span, so the next redemption still succeeds.
            Thread.sleep(1500);
            tmanager.getOperator(token);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
