/*
 * Produces the single HTML page that a phone loads to drive the car, with its styles and script
 * inline. The page starts on a PIN form. connect stores the PIN and requests /api/status; only
 * when the reply has no error field does it swap in the control cards, render the status and start
 * a 3-second refresh timer, which is cleared first so reconnecting never stacks timers. Every
 * button goes through api, which prefixes /api and appends the PIN as a query parameter, using &
 * when the path already has a query. Sliders wait 300 ms after the last change before sending,
 * while the fan level is clamped to 0–7 on the page and sent at once.
 */
package com.cynefen.remote

/**
 * Single-file mobile-first remote-control panel page.
 *
 * Vanilla HTML/JS (no build step).
 */
object RemotePanel {

    /**
     * Kotlin only interpolates a $ that is followed by a name or a brace, so the script's $( calls
     * stay literal while $port becomes the port shown in the footer; a JS ${...} template added
     * here would be filled in by Kotlin. Example: with PIN 1234, Windows up fetches
     * /api/window?cmd=1&pin=1234. In render, fmt shows – for null or undefined. The A/C button is
     * lit only when acOn is exactly true, and power is assumed on whenever acOn is not null, so
     * the Power button sends the opposite of that guess.
     */
    fun html(port: Int): String = """
<!doctype html><html lang="en"><head>
<meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
<title>CheryTasteGood Remote</title>
<style>
:root{color-scheme:dark}
*{box-sizing:border-box}
body{margin:0;font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif;background:#111318;color:#e6e6ea;padding:16px;max-width:520px;margin:0 auto}
h1{font-size:20px;margin:4px 0 12px}
.card{background:#1b1e26;border:1px solid #2a2e39;border-radius:14px;padding:16px;margin-bottom:14px}
.row{display:flex;justify-content:space-between;align-items:center;gap:12px;padding:6px 0}
.k{color:#9aa0ac;font-size:13px}.v{font-variant-numeric:tabular-nums;font-size:16px}
button{background:#2a2e39;color:#e6e6ea;border:1px solid #3a3f4d;border-radius:10px;padding:11px 14px;font-size:15px;cursor:pointer}
button:active{background:#343a48}
button.primary{background:#2d5bd7;border-color:#2d5bd7}
button.on{background:#1f8a4c;border-color:#1f8a4c}
button:disabled{opacity:.45}
.grid{display:grid;grid-template-columns:1fr 1fr;gap:10px}
input{background:#0f1218;border:1px solid #3a3f4d;color:#e6e6ea;border-radius:10px;padding:11px;font-size:16px;width:100%}
.pin{display:flex;gap:8px}
.muted{color:#8b90a0;font-size:12px;line-height:1.4}
.warn{color:#ffb74d}
.big{font-size:34px;font-weight:600}
</style></head><body>
<h1>🚗 CheryTasteGood Remote</h1>

<div class="card" id="gate">
  <div class="k" style="margin-bottom:8px">Enter PIN (shown on the car screen)</div>
  <div class="pin"><input id="pin" inputmode="numeric" placeholder="••••••">
  <button class="primary" onclick="connect()">Connect</button></div>
  <div id="err" class="warn" style="margin-top:8px"></div>
</div>

<div id="app" style="display:none">
  <div class="card">
    <div class="row"><span class="k">Battery</span><span class="v big" id="batt">–</span></div>
    <div class="row"><span class="k">Outside</span><span class="v" id="outside">–</span></div>
    <div class="row"><span class="k">Coolant</span><span class="v" id="coolant">–</span></div>
    <div class="row"><span class="k">Speed / Gear</span><span class="v" id="spd">–</span></div>
    <div class="row"><span class="k">Engine</span><span class="v" id="eng">–</span></div>
  </div>

  <div class="card">
    <div class="k" style="margin-bottom:10px">Climate</div>
    <div class="grid">
      <button id="b_power" onclick="hvac('power',!st.power)">Power</button>
      <button id="b_ac" onclick="hvac('ac',!st.ac)">A/C</button>
    </div>
    <div class="row" style="margin-top:12px"><span class="k">Temp</span><span class="v" id="tval">22°C</span></div>
    <input type="range" min="16" max="30" step="0.5" value="22" id="temp" oninput="setTemp(this.value)">
    <div class="row" style="margin-top:8px"><span class="k">Fan</span>
      <span><button onclick="fan(-1)">–</button> <span class="v" id="fan">–</span> <button onclick="fan(1)">＋</button></span></div>
    <div class="muted" id="climatehint"></div>
  </div>

  <div class="card">
    <div class="k" style="margin-bottom:10px">Access</div>
    <div class="grid">
      <button onclick="cmd('/lock')">🔒 Lock</button>
      <button onclick="cmd('/unlock')">🔓 Unlock</button>
      <button onclick="cmd('/tailgate')">🚙 Tailgate</button>
      <button onclick="cmd('/mirrors?fold=true')">🪞 Fold mirrors</button>
    </div>
  </div>

  <div class="card">
    <div class="k" style="margin-bottom:10px">Windows &amp; roof</div>
    <div class="grid">
      <button onclick="cmd('/window?cmd=1')">⬆ Windows up</button>
      <button onclick="cmd('/window?cmd=2')">⬇ Windows down</button>
      <button onclick="cmd('/sunroof?percent=100')">☀ Sunroof open</button>
      <button onclick="cmd('/sunroof?percent=0')">☁ Sunroof close</button>
    </div>
    <div class="muted" style="margin-top:8px">Window/roof value codes vary by model — verify on-car.</div>
  </div>

  <div class="card">
    <div class="k" style="margin-bottom:10px">Comfort</div>
    <div class="grid">
      <button onclick="cmd('/seat?seat=fl&amp;kind=heat&amp;level=2')">🔥 Seat heat</button>
      <button onclick="cmd('/seat?seat=fl&amp;kind=vent&amp;level=2')">💨 Seat vent</button>
      <button onclick="cmd('/climate2?steeringHeat=true')">🎯 Steering heat</button>
      <button id="b_amb" onclick="toggleAmbient()">💡 Ambient</button>
    </div>
  </div>

  <div class="card">
    <div class="k" style="margin-bottom:10px">Scenes</div>
    <div class="grid">
      <button onclick="cmd('/scene?name=nap&amp;on=true')">😴 Nap</button>
      <button onclick="cmd('/scene?name=cinema&amp;on=true')">🎬 Cinema</button>
      <button onclick="cmd('/scene?name=bed&amp;on=true')">🛏 Big bed</button>
      <button onclick="cmd('/scene?name=carwash&amp;on=true')">🧼 Car wash</button>
    </div>
  </div>

  <div class="card">
    <div class="row"><span class="k">Charge limit</span><span class="v" id="socval">80%</span></div>
    <input type="range" min="50" max="100" step="5" value="80" id="soc" oninput="setSoc(this.value)">
  </div>

  <div class="card">
    <div class="k" style="margin-bottom:10px">Not available on this vehicle</div>
    <div class="grid">
      <button disabled title="unsupported">🔊 Honk</button>
      <button disabled title="unsupported">🔑 Remote start</button>
    </div>
    <div class="muted warn" style="margin-top:8px">Horn &amp; remote start are gated in the body controller / OEM cloud (TBox) and can’t be triggered by a local app.</div>
  </div>
  <div class="muted">Auto-refreshes every 3s · LAN only · :$port</div>
</div>

<script>
let pin="",st={power:false,ac:false},timer=null;
const $=id=>document.getElementById(id);
async function api(path){const r=await fetch('/api'+path+(path.includes('?')?'&':'?')+'pin='+encodeURIComponent(pin));return r.json();}
async function connect(){
  pin=$('pin').value.trim();
  try{const s=await api('/status');if(s.error)throw 0;$('gate').style.display='none';$('app').style.display='block';render(s);loop();}
  catch(e){$('err').textContent='Wrong PIN or car unreachable.';}
}
function loop(){clearInterval(timer);timer=setInterval(refresh,3000);}
async function refresh(){try{render(await api('/status'));}catch(e){}}
function fmt(v,suf){return v===null||v===undefined?'–':v+suf;}
function render(s){
  st.ac=s.acOn===true;st.power=s.acOn!==null; // power inferred; refined by device
  $('batt').textContent=fmt(s.batteryPercent,'%');
  $('outside').textContent=fmt(s.outsideC,'°C');
  $('coolant').textContent=fmt(s.coolantC,'°C');
  $('spd').textContent=fmt(s.speedKmh,' km/h')+' · '+fmt(s.gear,'');
  $('eng').textContent=s.engine===null?'–':(s.engine? 'running':'off');
  if(s.hvacTempC!==null){$('temp').value=s.hvacTempC;$('tval').textContent=s.hvacTempC+'°C';}
  if(s.hvacFan!==null){f=s.hvacFan;$('fan').textContent=f;}
  $('b_ac').className=st.ac?'on':'';
  if(!s.sdk){$('climatehint').textContent='Vendor SDK not detected — running off-car.';}
}
async function hvac(k,v){const r=await api('/hvac?'+k+'='+v);if(!r.climateApiPresent)$('climatehint').innerHTML='<span class=warn>Climate needs CONTROL_CAR_CLIMATE permission (grant via adb).</span>';refresh();}
let tT=null;function setTemp(v){$('tval').textContent=v+'°C';clearTimeout(tT);tT=setTimeout(()=>api('/hvac?temp='+v),300);}
let f=0;function fan(d){f=Math.max(0,Math.min(7,f+d));$('fan').textContent=f;api('/hvac?fan='+f);}
async function cmd(p){try{await api(p);}catch(e){}}
let amb=false;function toggleAmbient(){amb=!amb;cmd('/ambient?on='+amb);$('b_amb').className=amb?'on':'';}
let sT=null;function setSoc(v){$('socval').textContent=v+'%';clearTimeout(sT);sT=setTimeout(()=>api('/charge?socLimit='+v),300);}
</script></body></html>
""".trimIndent()
}
