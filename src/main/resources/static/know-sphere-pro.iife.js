/*
 * KnowSphere theme script. Defines the elements the content handlers and the head processor emit:
 * <ks-paywall> (the notice and its unlock methods) and <ks-countdown> (scheduled opening).
 * Settings come from window.__KNOWSPHERE__, written by the head processor.
 */
(function () {
  'use strict';

  var settings = window.__KNOWSPHERE__ || {};
  var API = '/apis/api.knowsphere.dravelor.com/v1alpha1';
  var UC_API = '/apis/uc.api.knowsphere.dravelor.com/v1alpha1';
  var TEXTS = {
    paid: '购买后可查看完整内容',
    membership: '开通会员后可查看完整内容',
    login: '请登录后查看完整内容',
    password: '请输入口令以查看完整内容',
    comment: '发表评论后可查看完整内容',
    scheduled: '该内容将在指定时间后开放访问'
  };

  function el(tag, className, text) {
    var node = document.createElement(tag);
    if (className) node.className = className;
    if (text != null) node.textContent = text;
    return node;
  }

  function link(className, text, href) {
    var node = el('a', className, text);
    node.href = href;
    return node;
  }

  function slotText(host, slot) {
    var node = host.querySelector('[slot="' + slot + '"]');
    return node ? node.textContent.trim() : '';
  }

  function parseMethods(value) {
    try {
      var methods = JSON.parse(value || '[]');
      return Array.isArray(methods) ? methods : [];
    } catch (e) {
      return [];
    }
  }

  function loginUrl() {
    return '/login?redirect_uri=' + encodeURIComponent(location.pathname + location.search);
  }

  function priceText(method) {
    if (settings.showPrice === false || method.price == null) return '';
    return ' ' + (settings.currencySymbol || '¥') + method.price;
  }

  function description(methods) {
    if (methods.length !== 1) return '以下任一方式均可解锁完整内容';
    var method = methods[0];
    var custom = (settings.paywallTexts || {})[method.type];
    if (custom) return custom;
    if (method.type === 'level') {
      return method.requiredLevel
        ? '需要达到「' + method.requiredLevel + '」等级才能查看'
        : '需要达到指定等级才能查看';
    }
    return TEXTS[method.type] || TEXTS.paid;
  }

  function send(url, body) {
    return fetch(url, {
      method: 'POST',
      credentials: 'same-origin',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify(body)
    }).then(function (response) {
      return response.json().catch(function () { return {}; }).then(function (data) {
        return { ok: response.ok, data: data };
      });
    });
  }

  function passwordForm(type, name) {
    var form = el('form', 'ks-paywall__password');
    var input = el('input');
    input.type = 'password';
    input.name = 'password';
    input.required = true;
    input.placeholder = '请输入访问口令';
    var message = el('span', 'ks-paywall__message');
    form.appendChild(input);
    form.appendChild(el('button', 'ks-paywall__button', '解锁'));
    form.appendChild(message);
    form.addEventListener('submit', function (event) {
      event.preventDefault();
      message.textContent = '';
      send(API + '/access/-/verify-password', { targetType: type, targetName: name, password: input.value })
        .then(function (result) {
          if (result.ok) {
            location.reload();
          } else {
            message.textContent = result.data.message || '口令错误';
          }
        })
        .catch(function () { message.textContent = '验证失败，请稍后重试'; });
    });
    return form;
  }

  function buyButton(method, type, name) {
    var wrapper = el('div', 'ks-paywall__buy');
    var button = el('button', 'ks-paywall__button', '购买' + priceText(method));
    button.type = 'button';
    if (method.validDays > 0) {
      wrapper.appendChild(el('span', 'ks-paywall__note', '有效期 ' + method.validDays + ' 天'));
    }
    var message = el('span', 'ks-paywall__message');
    button.addEventListener('click', function () {
      button.disabled = true;
      send(UC_API + '/orders', { productType: type, productId: name })
        .then(function (result) {
          button.disabled = false;
          if (!result.ok) {
            message.textContent = result.data.message || '下单失败，请稍后重试';
          } else if (result.data.phase === 'paid' || result.data.phase === 'completed') {
            location.reload();
          } else {
            message.textContent = '订单 ' + result.data.orderNo + ' 已创建，';
            message.appendChild(link('ks-paywall__link', '前往用户中心支付', '/uc'));
          }
        })
        .catch(function () {
          button.disabled = false;
          message.textContent = '下单失败，请稍后重试';
        });
    });
    wrapper.insertBefore(button, wrapper.firstChild);
    wrapper.appendChild(message);
    return wrapper;
  }

  function methodNode(method, type, name, loggedIn) {
    switch (method.type) {
      case 'password':
        return passwordForm(type, name);
      case 'paid':
        return loggedIn ? buyButton(method, type, name) : link('ks-paywall__link', '登录后购买' + priceText(method), loginUrl());
      case 'membership':
      case 'level':
        return loggedIn
          ? link('ks-paywall__link', '开通会员', (settings.routes && settings.routes.membership) || '/membership')
          : link('ks-paywall__link', '登录后开通会员', loginUrl());
      case 'login':
        return loggedIn ? null : link('ks-paywall__link', '登录', loginUrl());
      case 'comment':
        return el('p', 'ks-paywall__note', TEXTS.comment);
      case 'scheduled':
        return method.scheduledAccessAt
          ? el('p', 'ks-paywall__note', '将于 ' + new Date(method.scheduledAccessAt).toLocaleString() + ' 开放')
          : null;
      default:
        return null;
    }
  }

  class KsPaywall extends HTMLElement {
    connectedCallback() {
      if (this.rendered) return;
      this.rendered = true;
      var methods = parseMethods(this.getAttribute('unlock-methods'));
      var type = this.getAttribute('content-type') || '';
      var name = this.getAttribute('content-name') || '';
      var loggedIn = this.getAttribute('logged-in') === 'true';
      var box = el('div', 'ks-paywall');
      box.appendChild(el('p', 'ks-paywall__title', '此内容需要解锁'));
      box.appendChild(el('p', 'ks-paywall__desc', slotText(this, 'description') || description(methods)));
      var list = el('div', 'ks-paywall__methods');
      methods.forEach(function (method) {
        var node = methodNode(method, type, name, loggedIn);
        if (node) list.appendChild(node);
      });
      box.appendChild(list);
      this.replaceChildren(box);
    }
  }

  function remaining(ms) {
    var seconds = Math.ceil(ms / 1000);
    var days = Math.floor(seconds / 86400);
    var pad = function (n) { return (n < 10 ? '0' : '') + n; };
    var clock = pad(Math.floor(seconds % 86400 / 3600)) + ':' + pad(Math.floor(seconds % 3600 / 60)) + ':' + pad(seconds % 60);
    return (days > 0 ? days + ' 天 ' : '') + clock;
  }

  class KsCountdown extends HTMLElement {
    connectedCallback() {
      if (!this.clock) {
        var box = el('div', 'ks-countdown');
        box.appendChild(el('p', 'ks-countdown__title', slotText(this, 'title') || '内容即将开放'));
        box.appendChild(el('p', 'ks-countdown__desc', slotText(this, 'description') || TEXTS.scheduled));
        this.clock = el('p', 'ks-countdown__clock');
        box.appendChild(this.clock);
        this.replaceChildren(box);
      }
      var target = Date.parse(this.getAttribute('target-time') || '');
      if (isNaN(target) || this.timer) return;
      var self = this;
      // The page reloads only when the time passes while it is open, so a page served just at
      // the opening second does not reload in a loop.
      var counting = target > Date.now();
      var tick = function () {
        var left = target - Date.now();
        if (left > 0) {
          self.clock.textContent = remaining(left);
          return;
        }
        clearInterval(self.timer);
        self.clock.textContent = '已开放，请刷新页面';
        if (counting) setTimeout(function () { location.reload(); }, 1500);
      };
      tick();
      if (counting) this.timer = setInterval(tick, 1000);
    }

    disconnectedCallback() {
      clearInterval(this.timer);
      this.timer = null;
    }
  }

  if (!customElements.get('ks-paywall')) customElements.define('ks-paywall', KsPaywall);
  if (!customElements.get('ks-countdown')) customElements.define('ks-countdown', KsCountdown);
})();

/* ===== Comment widget: window.KnowSphereWidgets.initCommentWidget (kept separate, below) ===== */
