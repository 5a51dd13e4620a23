/*
 * Maps between ordinary web URLs and gateway URLs, and validates user-entered addresses. parseUrl
 * splits a URL into scheme, host, port and path. assembleurl rearranges those parts into a
 * sid/rid/scheme/port/host/path string behind the gateway's ip and port, encoded with Base64 when
 * Strategy.url_mask is set, and lanrira_org_url reads such segments back into a plain URL. The
 * remaining helpers normalise input, resolve host names and split ip:port text; some of them leave
 * a message in the shared static error_info when they return null.
 */
package lanrira.android;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Urlrewrite {
	
	static boolean url_mask = false;
	/**
	 * Message text left by domainNameResolution and lanrira_org_url when they return null.
	 */
	static String error_info;
	
	
	public static String[] parseUrl(String url)
	{
		String[] part = new String[4];
		if(url.indexOf("http://") == -1 && url.indexOf("https://") == -1){
			return null;
		}

		//请求类型
		part[0] = url.substring(0,url.indexOf(":"));
		String address = url.substring(url.indexOf("//") + 2,url.length());
		int slashIndex = address.indexOf("/");
		//请求文件
		part[3] = address.substring(slashIndex + 1,address.length());
	
		//截取IP/域名
		String host;

		if(slashIndex>-1)
		{
			host = address.substring(0,slashIndex);
		}
		else
		{
			part[3] = "";
			host = address.substring(0,address.length());
		}

		//去掉端口
		int colon = host.indexOf(":");
		if(colon > -1)
		{
			part[2] = host.substring(colon + 1,host.length());
			host = host.substring(0,colon);	
		}
		else
		{
			if(url.toLowerCase().indexOf("http://") != -1)//http
			{
				part[2] = "80";
			}
			else
			{
				part[2] = "443";
			}
		}
	
		part[1] = host;
		return part;
		
	}
	
	public static String assembleurl(String ip,String port,String url, int sid,int rid) {
		String ipport = ip+":"+port+"";

		String [] part = parseUrl(url);
		if(part  == null)
		{
			return null;
		}
		String path;

		if(!part[1].equals(part[3]))
		{
			path = sid + "/"+rid+"/"+part[0]+"/"+part[2]+"/"+part[1]+"/" +  part[3] ;
		}
		else
		{
			path = sid + "/"+rid+"/"+part[0]+"/"+part[2]+"/"+part[1];
		}
		
		String ret;
		// Reads the flag from Strategy, not from this class's url_mask.
		if(Strategy.url_mask)
		{
			ret = "https://" + ipport + "" + Base64.lanrira_base64_encode(path);
		}
		else
		{
			ret = "https://" + ipport + "" + path;
		}
		
		return ret;
	}
	
	/*****************************************
	 * 函数：lanrira_org_url
	 * 将http://ip:port/解析成真实普通URL
	 *****************************************/
	public static String lanrira_org_url(String url)
	{
		String result=url;
		
		if(url.indexOf("https://") == -1)
		{
			return url;
		}

		try {
			//资源模式
			if(url.indexOf("") > 0)
			{
					result = url.substring(url.indexOf("") + 8);
					result = Base64.lanrira_base64_decode(result);
					System.out.println("" + result);	
					// The segments are read in the order assembleurl writes them: index 2 is the
					// scheme, 3 the port, 4 the host, and 5 onward the path.
					String[] arry = result.split("/");
					String des = "";
					
					//url后缀
					String post = "";
					// The port is kept only when it is not the scheme's default, so http with 80
					// or https with 443 yields no :port.
					if(!(arry[2].equals("http") && (arry[3].equals("80"))
							||(arry[2].equals("https") && arry[3].equals("443"))))
					{
						des = ":"+arry[3];
					}
									
					// This branch puts a trailing slash after the last path segment; the matching
					// branch below does not.
					if(arry.length >5)
					{
						for ( int i = 5 ; i< arry.length; i++)
						{
							if(i == (arry.length - 1))
							{
								post = post + arry[i] + "/";
							}
							else
							{
								if(arry[i] != "")
								{
									post = post + arry[i] + "/" ;
								}
								else
								{
									post =post + arry[i];
								}
							}
						}
					}
					
					if(arry.length <= 5)
					{
						result = arry[2] + "://" + arry[4] + des + "/" ;
					}
					else if(arry.length > 5)
					{
						result = arry[2] + "://" + arry[4] + des+ "/" + post ;
					}
			}
			else if(url.indexOf("") > 0)
			{
					result =  url.substring(url.indexOf("") + 6);
					System.out.println("the vv old url:" + result);
					String[] arry = result.split("/");
					System.out.println("the vv length:" + arry.length);
					String des = "";
					String post = "";
					if(!(arry[2].equals("http") && (arry[3].equals("80"))
							||(arry[2].equals("https") && arry[3].equals("443"))))
					{
						des = ":"+arry[3];
					}
					if(arry.length >5)
					{
						for ( int i = 5 ; i< arry.length; i++)
						{
							if(i == (arry.length - 1))
							{
								post = post + arry[i];
							}
							else
							{
								if(arry[i] != "")
								{
									post = post + arry[i] + "/" ;
								}
								else
								{
									post =post + arry[i];
								}
							}
						}
					}
					if(arry.length <= 5)
					{
						result = arry[2] + "://" + arry[4] + des + "/" ;
					}
					else if(arry.length > 5)
					{
						result = arry[2] + "://" + arry[4] + des+ "/" + post ;
					}
			}
				
		}
		catch(Exception e)
		{
			error_info = "";
			return null;
		}
		return result;
	}
	
	/**
	 * 函数:lanrira_check_url
	 * 1、对URL进行初步的合法性校验
	 * 2、支持缺省HTTP协议处理
	 * 参数:url调用HTTP模块接口,传入网址 
	 */
	public static String lanrira_check_url(String url)
	{
		// Null or blank input returns null.
		if(url == null || url.trim().equals(""))
		{
			return null;
		}
		
		url = url.trim();
		
		//url是否是http://或者https://
		if(url.indexOf("http://") == -1 && url.indexOf("https://") == -1 && url.indexOf("ftp://") == -1 )
		{
			//是否输入其他协议
			if(url.indexOf("://") != -1) 
			{
				return null;
			}
			else
			{
				url = "http://" + url;
			}
		}
		return url;
	}
	
	/**
	 * 域名解析函数
	 * @param domainName
	 */
	public static String domainNameResolution(String domainName){ 
		String hostName = null; 
		// 通过域名得到IPHost
		try { 
		  // Blocks for a DNS lookup unless given a literal address; on failure null is returned,
		  // and error_info tells which case occurred.
		  InetAddress  addr = InetAddress.getByName(domainName); 
		  // 取得主机IP 
		  hostName = addr.getHostAddress(); 
		  Log.d("Urlrewrite",hostName+"");
		} catch (UnknownHostException e) 
		{
			e.printStackTrace();
			error_info = "错误的服务器域名,请核对";
		}
		catch (Exception e)
		{
			error_info = "输入的服务器地址不合法";
		}
		return hostName; 
	}
	
	
	/**
	 *  分解IP和PORT
	 *  data[0] IP
	 *  data[1] PORT
	 * @param ipPort
	 */
	public static String[] parseipPort(String ipPort)
	{
		String data[] = new String[2];
		if(ipPort == null)
		{
			return null;
		}
		
		// Splits at the first colon; worked example: gw:8443 gives gw and 8443, and plain gw gets
		// the default 443.
		int index = ipPort.indexOf(":");
		if(index == -1)
		{
			data[0] = ipPort;
			data[1] = "443";
			return data;
		}
		
		data[0] = ipPort.substring(0,index);
		data[1] = ipPort.substring(index + 1);
		return data;
	}
	
	
	/**
	 * 网关IP检测函数
	 */
	public static boolean  checkGwip(String ip)
	{

		String regex="";
				// Create a Pattern object
		Pattern r = Pattern.compile(regex);
				// Now create matcher object.
		Matcher m = r.matcher(ip);
		
		// matches requires the whole string to fit the pattern, not just part of it.
		return m.matches();
	}
	
}
